/*
 * Parcelable.Creator that decodes a safe-parcel object into a zzbh. It reads fields by id rather
 * than by position, so they may arrive in any order.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.internal.location.zzbh;

public final class LocationCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		int end = SafeParcelReader.validateObjectHeader(parcel);
		String requestId = null;
		int transitionTypes = 0;
		short type = 0;
		int loiteringDelay = 0;
		double latitude = 0.0;
		double longitude = 0.0;
		float radius = 0.0f;
		long expirationTime = 0L;
		// Fields absent from the parcel keep these defaults; notificationResponsiveness is the
		// only one that starts at -1.
		int notificationResponsiveness = -1;
		
		while (parcel.dataPosition() < end)
		{
			int header = SafeParcelReader.readHeader(parcel);
			// Ids 1 to 9 map to zzbh fields, unknown ids are skipped, and a repeated id overwrites
			// the earlier value. E.g. a parcel with only ids 1 and 4 yields the request id and
			// latitude, with everything else at its default.
			switch (SafeParcelReader.getFieldId(header))
			{
			case 1:
				requestId = SafeParcelReader.createString(parcel, header);
				break;
			case 2:
				expirationTime = SafeParcelReader.readLong(parcel, header);
				break;
			case 3:
				type = SafeParcelReader.readShort(parcel, header);
				break;
			case 4:
				latitude = SafeParcelReader.readDouble(parcel, header);
				break;
			case 5:
				longitude = SafeParcelReader.readDouble(parcel, header);
				break;
			case 6:
				radius = SafeParcelReader.readFloat(parcel, header);
				break;
			case 7:
				transitionTypes = SafeParcelReader.readInt(parcel, header);
				break;
			case 8:
				loiteringDelay = SafeParcelReader.readInt(parcel, header);
				break;
			case 9:
				notificationResponsiveness = SafeParcelReader.readInt(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
	
		SafeParcelReader.ensureAtEnd(parcel, end);
		// The constructor takes its arguments in a different order from the ids; for example,
		// transitionTypes (id 7) comes second. Keep both orders matched when adding fields.
		return new zzbh(requestId, transitionTypes, type, latitude, longitude, radius, expirationTime, loiteringDelay, notificationResponsiveness);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new zzbh[size];
	}
}
