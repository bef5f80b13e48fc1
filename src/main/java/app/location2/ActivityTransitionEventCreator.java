/*
 * Reads an ActivityTransitionEvent from a safe-parcel. Fields 1 and 2 are ints and field 3 is a
 * long, read in whatever order they appear. Unknown ids are skipped, and missing fields stay zero.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityTransitionEvent;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityTransitionEventCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		long field3 = 0;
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
			case 3:
				field3 = SafeParcelReader.readLong(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, end);
		// Arguments are passed in field-id order, not in the order the locals are declared.
		return new ActivityTransitionEvent(field1, field2, field3);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ActivityTransitionEvent[size];
	}
}
