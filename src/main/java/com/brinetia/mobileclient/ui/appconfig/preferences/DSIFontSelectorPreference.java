/*
 * Preference row for a font setting. loadFromModel keeps the second element of the model's font
 * pair as currentValue, and a click records this row's key in a static field before the default
 * click handling runs.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.appconfig.fragment.AppConfigMainFragment;

import controls.FontControl;

public class DSIFontSelectorPreference extends DSIPreference {

    public DSIFontSelectorPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.appconfig_fontselector_preference_layout);
    }

    @Override
    public void loadFromModel() {
        setCurrentValue(((FontControl)model).getFont().second);
    }
    @Override
    protected void onClick() {
        System.out.println("Preference Clicked -----------------------------------" + this.getKey());

        // The static tag is written before super.onClick(), so it already holds this row's key
        // when the default click handling starts.
        AppConfigMainFragment.tag = this.getKey();
        super.onClick();
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigFontSelectorFragment";
    }
}
