package app.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.internal.location.zzad;

/**
 * Reads a zzad from a field-tagged parcel. Field 1 holds the Status and every other field is
 * skipped. If field 1 is absent, the Status is null.
 */
public final class StatusCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel parcel)
	{
		int end = y2.a_2.M(parcel);
		Status status = null;
		while (parcel.dataPosition() < end)
		{
			int header = y2.a_2.C(parcel);
			if (y2.a_2.u(header) != 1)
			{
				y2.a_2.L(parcel, header);
			}
			else
			{
				status = y2.a_2.n(parcel, header, Status.CREATOR);
			}
		}
		
		y2.a_2.t(parcel, end);
		return new zzad(status);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new zzad[size];
	}
}
