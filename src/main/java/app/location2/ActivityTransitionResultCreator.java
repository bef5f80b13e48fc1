/*
 * Reads an ActivityTransitionResult whose only known field, id 1, is a list of transition events.
 * Any other id is skipped, and with no field 1 the list passed on is null.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityTransitionResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		ArrayList events = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			if (SafeParcelReader.getFieldId(header) != 1) {
				SafeParcelReader.skipUnknownField(parcel, header);
			} else {
				events = SafeParcelReader.createTypedList(parcel, header, ActivityTransitionEvent.CREATOR);
			}
		}
		// Checks that the fields ended exactly where the header said.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new ActivityTransitionResult(events);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ActivityTransitionResult[size];
	}
}
