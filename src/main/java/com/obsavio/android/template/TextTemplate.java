/*
 * Parcelable holder for a title and a body. writeToParcel writes the title then the body as
 * strings, and CREATOR reads them back in that order through the setters, so the two sequences
 * must stay matched or the fields swap.
 */
package com.obsavio.android.template;

import android.os.Parcel;
import android.os.Parcelable;

public class TextTemplate implements Parcelable {

    private String title;
    private String body;

    /**
     * Parcelable unmarshalling looks up this static field by name to rebuild instances.
     */
    public static Parcelable.Creator<TextTemplate> CREATOR = new Parcelable.Creator<TextTemplate>() {

        @Override
        public TextTemplate createFromParcel(Parcel src) {
            TextTemplate template = new TextTemplate();
            template.setTitle(src.readString());
            template.setBody(src.readString());
            return template;
        }

        @Override
        public TextTemplate[] newArray(int size) {
            return new TextTemplate[size];
        }
    };

    public String getBody() {
        return this.body;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.body);
    }
}
