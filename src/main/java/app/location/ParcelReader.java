package app.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads and writes the values that the location binder calls exchange: a parcelable is written
 * behind a flag (1 present, 0 null), a boolean as an int.
 */
public final class ParcelReader
{
	private ParcelReader()
	{
	}

	public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator)
	{
		if (parcel.readInt() == 0)
		{
			return null;
		}
		return creator.createFromParcel(parcel);
	}

	public static void writeParcelable(Parcel parcel, Parcelable value)
	{
		if (value == null)
		{
			parcel.writeInt(0);
			return;
		}
		parcel.writeInt(1);
		value.writeToParcel(parcel, 0);
	}

	public static void writeBoolean(Parcel parcel, boolean value)
	{
		parcel.writeInt(value ? 1 : 0);
	}
}
