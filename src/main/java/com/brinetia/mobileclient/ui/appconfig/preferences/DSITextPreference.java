/*
 * Preference row for a free-text setting. loadFromModel copies the TextControl's text into
 * currentValue, which the base class shows when the row is bound, and getFragment names the
 * fragment class opened from the row.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;

import com.brinetia.mobileclient.R;

import controls.TextControl;

public class DSITextPreference extends DSIPreference {

    public DSITextPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.appconfig_text_preference_layout);
    }

    @Override
    public void loadFromModel() {
        setCurrentValue(((TextControl)model).getText());
    }

    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigTextFragment";
    }

}
