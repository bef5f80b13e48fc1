/*
 * Preference row for a color setting. loadFromModel copies the ColorControl's color string into
 * currentValue, each bind tints a preview icon with that color, and getFragment names the fragment
 * class opened from the row.
 */
package com.brinetia.mobileclient.ui.appconfig.preferences;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.brinetia.mobileclient.R;

import controls.ColorControl;

public class DSIColorPickerPreference extends DSIPreference {

    ImageView previewIcon = null;

    public DSIColorPickerPreference(Context context) {
        super(context);
        setLayoutResource(R.layout.appconfig_colorpicker_preference_layout);
    }

    @Override
    public void loadFromModel() {
        setCurrentValue(((ColorControl)model).getColor());
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        previewIcon = (ImageView)view.findViewById(R.id.colorchooser_preview_icon);

        // mutate() keeps the color filter on this drawable's own state instead of the resource's
        // shared state.
        Drawable d = this.getContext().getResources().getDrawable(R.drawable.appconfig_colorpicker_preview).mutate();
        // currentValue must be a string Color.parseColor accepts, such as "#FF0000", because
        // parseColor throws on null or unknown text; loadFromModel therefore has to run before the
        // row is bound.
        d.setColorFilter(Color.parseColor(currentValue), PorterDuff.Mode.SRC_OVER);
        previewIcon.setImageDrawable(d);


    }
    @Override
    public String getFragment () {

        return "com.brinetia.mobileclient.ui.appconfig.fragment.ConfigColorPickerFragment";
    }


}
