/*
 * Reads an ActivityTransitionRequest from a safe-parcel. Field 1 is a list of transitions, field 2
 * a string and field 3 a list of client identities. Unknown ids are skipped, and absent fields
 * stay null, so the constructor can receive null lists.
 */
package app.location2;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;

import java.util.ArrayList;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ActivityTransitionRequestCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int end = SafeParcelReader.validateObjectHeader(parcel);
		ArrayList transitions = null;
		String field2 = null;
		ArrayList clients = null;
		while (parcel.dataPosition() < end) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
			case 1:
				// Each element of the list is built by ActivityTransition.CREATOR.
				transitions = SafeParcelReader.createTypedList(parcel, header, ActivityTransition.CREATOR);
				break;
			case 2:
				field2 = SafeParcelReader.createString(parcel, header);
				break;
			case 3:
				// Each client identity is rebuilt by its own CREATOR.
				clients = SafeParcelReader.createTypedList(parcel, header, ClientIdentity.CREATOR);
				break;
			default:
				SafeParcelReader.skipUnknownField(parcel, header);
				break;
			}
		}
		// Reading must end exactly at the position the object header declared.
		SafeParcelReader.ensureAtEnd(parcel, end);
		return new ActivityTransitionRequest(transitions, field2, clients);
	}

	@Override
	public final Object[] newArray(int size) {
		return new ActivityTransitionRequest[size];
	}
}
