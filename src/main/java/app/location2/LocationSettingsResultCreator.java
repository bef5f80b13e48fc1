/*
 * Reads a LocationSettingsResult from a safe-parcel. Field 1 is a Status and field 2 the
 * LocationSettingsStates, each nested object rebuilt by its own CREATOR. Unknown ids are skipped,
 * and a missing field is passed as null.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationSettingsResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		Status status = null;
		LocationSettingsStates locationSettingsStates = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				// The nested Status is decoded as a complete parcelable, not as loose fields.
				status = SafeParcelReader.createParcelable(parcel, header, Status.CREATOR);
				break;
			case 2:
				locationSettingsStates = SafeParcelReader.createParcelable(parcel, header, LocationSettingsStates.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// Reading must end exactly at the position the object header declared.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new LocationSettingsResult(status, locationSettingsStates);
	}

	@Override
	public final Object[] newArray(int size) {
		return new LocationSettingsResult[size];
	}
}
