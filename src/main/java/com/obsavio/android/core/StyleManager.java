/*
 * Holds style maps keyed by each map's "name" entry and answers lookups of single attributes
 * within them. Styles enter through addStyle and are read by getStyleAttribute or
 * hasStyleAttribute. For parceling, the whole set is flattened into one Bundle that holds a nested
 * Bundle per style name, and the private Parcel constructor rebuilds the maps from exactly that
 * layout.
 */
package com.obsavio.android.core;

import android.os.Bundle;
import android.os.BaseBundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

import app.nodes.WireException;

public class StyleManager implements Parcelable {

    /**
     * Maps a style name to its attribute map; addStyle stores the caller's map itself, so later
     * edits the caller makes to that map show up here.
     */
    private final Map<String, Map<String, String>> styles = new HashMap<>();

    public void addStyle(Map<String, String> newStyle) throws WireException {

        String name = newStyle.get("name");

        if (name == null) {
            throw new WireException("The 'name' attribute is required for styles.");
        }

        // A style with a name already present replaces the earlier one entirely; attributes are
        // not merged.
        styles.put(name, newStyle);
    }

    public String getStyleAttribute(String name, String attr) {

        // Returns null both for an unknown style and for a missing attribute; hasStyleAttribute
        // separates a missing key from a key stored with a null value.
        Map<String, String> style = styles.get(name);
        if (style == null) {
            return null;
        }

        return style.get(attr);
    }

    public boolean hasStyleAttribute(String name, String attr) {
        Map<String, String> style = styles.get(name);
        return (style != null) && style.containsKey(attr);
    }

    /* Parcelable stuff. */


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        Bundle bundle = new Bundle();

        // Each style is written as a nested Bundle under its own name, with every attribute stored
        // as a string entry.
        for (String name : styles.keySet()) {

            Bundle styleBundle = new Bundle();
            Map<String, String> style = styles.get(name);

            for (String key : style.keySet()) {
                styleBundle.putString(key, style.get(key));
            }

            bundle.putBundle(name, styleBundle);
        }

        dest.writeBundle(bundle);
    }

    /**
     * Android calls createFromParcel to unparcel a StyleManager; it forwards to the private Parcel
     * constructor.
     */
    public static Parcelable.Creator<StyleManager> CREATOR = new Parcelable.Creator<StyleManager>() {

        @Override
        public StyleManager createFromParcel(Parcel source) {
            return new StyleManager(source);
        }

        @Override
        public StyleManager[] newArray(int size) {
            return new StyleManager[size];
        }
    };

    public StyleManager() {
    }

    /**
     * Reads back the Bundle-of-Bundles layout that writeToParcel writes, making a fresh HashMap
     * for each style.
     */
    private StyleManager(Parcel bundle) {

        Bundle data = bundle.readBundle();
        for (String name : data.keySet()) {

            BaseBundle styleBundle = data.getBundle(name);
            Map<String, String> style = new HashMap<>();

            for (String key : styleBundle.keySet()) {
                style.put(key, styleBundle.getString(key));
            }

            styles.put(name, style);
        }
    }

}
