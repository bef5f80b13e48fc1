/*
 * Pairs a stored value with a shown label for one dropdown choice, and makes the pair Parcelable
 * so a list of choices can be passed between Android components.
 */
package com.brinetia.mobileclient.ui.appconfig.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DropdownOption implements Parcelable{

    public DropdownOption(String value, String label){
        this.value = value;
        this.label = label;
    }

    public String value;
    public String label;

    public static final Creator<DropdownOption> CREATOR = new Creator<DropdownOption>() {
        @Override
        public DropdownOption createFromParcel(Parcel source) {
            return new DropdownOption(source);
        }

        @Override
        public DropdownOption[] newArray(int size) {
            return new DropdownOption[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Value is written before label, and the Parcel constructor reads them back in that same
        // order; changing the order on only one side would swap the two fields.
        dest.writeString(this.value);
        dest.writeString(this.label);
    }

    protected DropdownOption(Parcel in) {
        this.value = in.readString();
        this.label = in.readString();
    }
}
