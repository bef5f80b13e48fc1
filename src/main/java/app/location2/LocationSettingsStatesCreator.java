/*
 * Reads LocationSettingsStates from a safe-parcel as six boolean fields with ids 1 through 6, in
 * any order. Unknown ids are skipped, and a field absent from the parcel stays false. The values
 * reach the constructor in id order: a parcel holding only fields 1 and 4, both true, gives true,
 * false, false, true, false, false.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.LocationSettingsStates;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class LocationSettingsStatesCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		boolean field6 = false;
		boolean field5 = false;
		boolean field4 = false;
		boolean field3 = false;
		boolean field2 = false;
		boolean field1 = false;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				field1 = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 2:
				field2 = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 3:
				field3 = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 4:
				field4 = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 5:
				field5 = SafeParcelReader.readBoolean(parcel, header);
				break;
			case 6:
				field6 = SafeParcelReader.readBoolean(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// Checks that the fields ended exactly where the header said.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new LocationSettingsStates(field1, field2, field3, field4, field5, field6);
	}

	@Override
	public final Object[] newArray(int size) {
		return new LocationSettingsStates[size];
	}
}
