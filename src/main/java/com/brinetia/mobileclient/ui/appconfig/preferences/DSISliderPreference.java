/*
 * Preference row for a numeric slider. loadFromModel copies the SliderControl's minimum, maximum,
 * value and step size, and getFragment names the fragment class that reads them back through the
 * getters. The setters are private, so these numbers change only through loadFromModel and stay 0
 * until it runs.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.view.View;

import com.brinetia.mobileclient.R;

import controls.SliderControl;

public class DSISliderPreference extends DSIPreference {
    private int maxValue;
    private int minValue;
    private int stepSize;


    public DSISliderPreference(Context context) {
        super(context);

        setLayoutResource(R.layout.appconfig_slider_preference_layout);
    }

    private void setStepSize(int newStepSize) {
        this.stepSize = newStepSize;
    }

    private void setMinValue(int newMinValue) {
        this.minValue = newMinValue;
    }

    private void setMaxValue(int newMaxValue) {
        this.maxValue = newMaxValue;
    }

    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigSliderFragment";
    }

    @Override
    public void loadFromModel() {
        setMinValue(((SliderControl)model).getMinValue());
        setMaxValue(((SliderControl)model).getMaxValue());
        // The int value is stored as text in currentValue, so 40 becomes "40", which lets the base
        // class show it in its text view.
        setCurrentValue(String.valueOf(((SliderControl)model).getValue()));
        setStepSize(((SliderControl)model).getStepSize());
    }

    public int getStepSize() {
        return stepSize;
    }


    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }
}
