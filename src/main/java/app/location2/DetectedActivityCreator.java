/*
 * Reads a DetectedActivity from a safe-parcel as two int fields, ids 1 and 2. Unknown ids are
 * skipped.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.DetectedActivity;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DetectedActivityCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		int field2 = 0;
		int field1 = 0;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				field1 = SafeParcelReader.readInt(parcel, header);
				break;
			case 2:
				field2 = SafeParcelReader.readInt(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		// A field missing from the parcel is passed as 0.
		return new DetectedActivity(field1, field2);
	}

	/**
	 * Lets Parcel allocate arrays typed as DetectedActivity rather than Object.
	 */
	@Override
	public final Object[] newArray(int size) {
		return new DetectedActivity[size];
	}
}
