package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.util.TypedValue;

class DensityUtils {

    /** Converts dip into its equivalent px */
    public static int dpToPx(Context context, int dpValue) {

        // Convert the dps to pixels, based on density scale
        float fpixelvalue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
        // Rounds by adding 0.5 before truncating, e.g. 1.5px becomes 2.
        int pixelvalue = (int) (fpixelvalue + 0.5);
        // Keeps a positive size visible: 0.4px rounds to 0, so 1 is returned.
        if (pixelvalue == 0 && fpixelvalue > 0.0f) {
            pixelvalue = 1;
        }
        return pixelvalue;
    }
}
