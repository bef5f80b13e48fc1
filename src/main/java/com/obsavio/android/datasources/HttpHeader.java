/*
 * Wraps a string map describing one HTTP header, whose "name" entry is read once, at construction,
 * and is then returned by getName. Other entries can be read or changed in place through getValue
 * and setValue. Parceling writes a copy of the map, and unparceling keeps only the entries whose
 * key and value are both strings.
 */
package com.obsavio.android.datasources;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class HttpHeader implements Parcelable {

    private final Map<String, String> values;
    private final String name;

    /**
     * Keeps the caller's map itself, so the caller's edits and setValue act on the same map; a
     * later setValue("name", ...) does not change what getName returns.
     */
    public HttpHeader(Map<String, String> values) {
        this.values = values;
        name = values.get("name");
    }


    public String getName() {
        return name;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, String value) {
        values.put(key, value);
    }

    /**
     * Builds a new HashMap entry by entry, so changes to the result leave this header unchanged.
     */
    public Map<String, String> copyValues() {

        Map<String, String> copy = new HashMap<>();
        for (String k : values.keySet()) {
            copy.put(k, values.get(k));
        }

        return copy;
    }

    /* Parcelable stuff. */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Map<String, String> map = copyValues();
        dest.writeMap(map);
    }

    public static Creator<HttpHeader> CREATOR = new Creator<HttpHeader>() {

        @Override
        public HttpHeader createFromParcel(Parcel source) {

            // The read map is untyped; the loop then drops any entry whose key or value is not a
            // String before building the header.
            Map<Object, Object> data = source.readHashMap(null);
            Map<String, String> valuesMap = new HashMap<>();

            for (Object key : data.keySet()) {

                Object val = data.get(key);
                if ((key instanceof String) && (val instanceof String)) {
                    valuesMap.put((String) key, (String) val);
                }
            }

            return new HttpHeader(valuesMap);
        }

        @Override
        public HttpHeader[] newArray(int size) {
            return new HttpHeader[size];
        }
    };
}
