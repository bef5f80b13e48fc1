/*
 * Base for the app-config preference rows. It holds a ControlModel and the strings a row shows,
 * and each subclass fills currentValue from its own control type in loadFromModel. Binding writes
 * currentValue and displayText into optional text views in whichever layout the subclass set.
 * Callers need setModel and then loadFromModel before the row is bound.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import controls.ControlModel;

public abstract class DSIPreference extends Preference {

    private String hint;
    protected String currentValue;
    protected String displayText;
    TextView currentValueView = null;
    TextView displayTextView = null;
    /**
     * Subclasses cast this to their own control type in loadFromModel, so a null model throws
     * NullPointerException and a model of another type throws ClassCastException.
     */
    protected ControlModel model = null;

    public DSIPreference(Context context) {
        super(context);
    }

    public ControlModel getModel() {
        return model;
    }

    public void setModel(ControlModel model) {
        this.model = model;
    }

    public String getCurrentValue () {
        return currentValue;
    }

    public void setCurrentValue(String newValue) {
        this.currentValue = newValue;
    }

    public String getDisplayText () {
        return this.displayText;
    }

    public void setDisplayText(String newText) {
        this.displayText = newText;
    }


    public String getHint () {
        return hint;
    }

    public void setHint (String newHint) {
        this.hint = newHint;
    }

    public abstract void loadFromModel();

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        currentValueView = (TextView)view.findViewById(R.id.pref_current_value);
        // The null checks let layouts without one or both of these views bind without failing.
        if(currentValueView != null) {
            currentValueView.setText(currentValue);
        }

        displayTextView = (TextView)view.findViewById(R.id.pref_display_text);
        if(displayTextView != null) {
            displayTextView.setText(displayText);
        }
    }
}
