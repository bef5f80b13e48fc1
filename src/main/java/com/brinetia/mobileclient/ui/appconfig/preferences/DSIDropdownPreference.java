/*
 * Preference row for picking one entry from a list. loadFromModel copies the DropdownControl's
 * options and then its selected value, and getFragment names the fragment class that reads the
 * options back through getOptions.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;

import controls.DropdownControl;

import java.util.ArrayList;

public class DSIDropdownPreference extends DSIPreference {
    /**
     * Stays null until loadFromModel or setOptions runs.
     */
    private ArrayList<DropdownOption> options;


    public DSIDropdownPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.appconfig_dropdown_preference_layout);
    }

    @Override
    public void loadFromModel() {
        setOptions((ArrayList) ((DropdownControl)model).getOptions());
        setCurrentValue(((DropdownControl)model).getSelectedValue());
    }

    public ArrayList<DropdownOption> getOptions() {
        return options;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigDropdownFragment";
    }

    /**
     * Keeps the list reference as given, so changes made through the list returned by getOptions
     * reach this same list.
     */
    public void setOptions(ArrayList<DropdownOption> options) {
        this.options = options;
    }
}
