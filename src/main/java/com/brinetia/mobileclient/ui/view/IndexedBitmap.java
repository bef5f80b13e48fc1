/*
 * Holds a bitmap paired with an integer position, starting from the placeholder bitmap given at
 * construction. setBitmap swaps in another image and reset restores the placeholder. The index is
 * 0 until setIndex is called, and the scale type is always FIT_CENTER.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class IndexedBitmap {
    private int index;

    private Bitmap bitmap = null;
    private final Bitmap loading;

    public IndexedBitmap(Context context, Bitmap loading) {
        this.loading = loading;
        setBitmap(loading);
    }

    /** Goes back to the bitmap given at construction. */
    public void reset() {
        this.bitmap = loading;
    }

    public int getIndex() {
        return this.index;
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public ImageView.ScaleType getScaleType() {
        return ImageView.ScaleType.FIT_CENTER;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
