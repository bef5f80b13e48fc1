/*
 * Rebuilds an ActivityRecognitionResult from a safe-parcel. The object header gives the end
 * position, and each field is then read by its id until that end. Unknown ids are skipped, so
 * extra fields do not break reading. Fields absent from the parcel keep their defaults: null for
 * the list and bundle, zero for the numbers.
 */
package app.location2;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityRecognitionResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		Bundle bundle = null;
		long field2 = 0;
		long field3 = 0;
		int field4 = 0;
		ArrayList activities = null;
		// Field ids map to constructor arguments: 1 the detected activities, 2 and 3 longs, 4 an
		// int, 5 a bundle.
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				activities = SafeParcelReader.createTypedList(parcel, header, DetectedActivity.CREATOR);
				break;
			case 2:
				field2 = SafeParcelReader.readLong(parcel, header);
				break;
			case 3:
				field3 = SafeParcelReader.readLong(parcel, header);
				break;
			case 4:
				field4 = SafeParcelReader.readInt(parcel, header);
				break;
			case 5:
				bundle = SafeParcelReader.createBundle(parcel, header);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// Checks that reading stopped exactly at the end that the header declared.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new ActivityRecognitionResult(activities, field2, field3, field4, bundle);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ActivityRecognitionResult[size];
	}
}
