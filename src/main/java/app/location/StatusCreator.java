/*
 * Parcelable.Creator that decodes a safe-parcel zzad holding one Status at field id 1; any other
 * field is skipped.
 */
package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzad;

public final class StatusCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		int end = SafeParcelReader.validateObjectHeader(parcel);
		// Status stays null if field 1 is absent, and if the field appears twice the last value
		// wins.
		Status status = null;
		while (parcel.dataPosition() < end)
		{
			int header = SafeParcelReader.readHeader(parcel);
			if (SafeParcelReader.getFieldId(header) != 1)
			{
				SafeParcelReader.skipUnknownField(parcel, header);
			}
			else
			{
				status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
			}
		}
		
		SafeParcelReader.ensureAtEnd(parcel, end);
		// Every decode yields a zzad, even when no status was read.
		return new zzad(status);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new zzad[size];
	}
}
