package app.chart;

import android.graphics.Bitmap;

import app.flow.BaseControl;

/**
 * State of a signature control: its border, whether the signature changed since it was last
 * saved, and the drawn signature, which the capture screen reopens.
 */
public class ScreenTag extends ChartItem {

    public Bitmap cachedBitmap;
    public boolean changed = false;

    public ScreenTag(BaseControl owner, int index) {
        super(owner, index);
    }
}
