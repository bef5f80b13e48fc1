/*
 * Preference row for an on/off setting that maps the checked state to one of two strings from the
 * SwitchControl. loadFromModel has to read offValue and onValue before calling setChecked, because
 * setChecked copies one of them into currentValue.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.R;

import controls.SwitchControl;

public class DSISwitchPreference extends DSIPreference {

    private String offValue;
    private String onValue;
    private boolean checked;

    public DSISwitchPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.appconfig_switch_preference_layout);
    }

    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigSwitchFragment";
    }

    @Override
    public void loadFromModel() {
        offValue = ((SwitchControl)model).getOffValue();
        onValue = ((SwitchControl)model).getOnValue();
        setChecked(((SwitchControl)model).isChecked());
    }


    public boolean isChecked() {
        return checked;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        super.onBindView(view);

    }


    public String getOffValue() {
        return offValue;
    }

    public String getOnValue() {
        return onValue;
    }

    /**
     * true stores onValue as currentValue and false stores offValue. If this runs before
     * loadFromModel, both strings are still null, so currentValue becomes null.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;

        if(checked == true) {
            setCurrentValue(onValue);
        }
        else {
            setCurrentValue(offValue);
        }
    }
}
