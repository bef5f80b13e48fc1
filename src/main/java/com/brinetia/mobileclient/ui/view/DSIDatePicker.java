/*
 * A button that draws its background and an optional rounded outline from two stored settings: the
 * bordered flag and a tint color. The constructor turns the border on and then sets padding by
 * screen density. applyBorder and clearBorder choose the background. With no tint (0) they use a
 * fixed resource or none. Otherwise updateBackground picks a state-list drawable and applyTint
 * multiplies it by the tint. setBackgroundColor stores the tint without repainting, so it takes
 * effect on the next applyBorder or clearBorder call.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.DensityUtil;

/**
 * Button-based date picker control that can draw a rounded border around itself.
 */
public class DSIDatePicker extends AppCompatButton {
    /**
     * The Ready.
     */
    boolean ready = true;
    private int dpi = 160;
    private int borderColor = 0xFFFFFFFF;
    private int borderThickness = 1;
    /**
     * The Border paint.
     */
    Paint borderPaint = new Paint();
    /**
     * The Visible rect.
     */
    Rect visibleRect = new Rect();
    private boolean bordered = false;
    private final Path borderPath = new Path();
    private int tintColor;

    /**
     * Instantiates a new Dsi date picker.
     *
     * @param context the context
     */
    public DSIDatePicker(Context context) {
        super(context);
        applyBorder();

        // Padding is set after the background because assigning a background drawable that has
        // padding of its own replaces the view's padding.
        setScaleMetrics(context);
    }

    private void applyTint() {
        // MULTIPLY scales each color channel of the background by the tint, so a white background
        // takes the tint's color. This needs a background to exist, which updateBackground sets
        // just before each call.
        PorterDuffColorFilter filter =
                new PorterDuffColorFilter(this.tintColor,
                        PorterDuff.Mode.MULTIPLY);
        this.getBackground().setColorFilter(filter);
    }

    private void setScaleMetrics(Context context) {
        // Only exact matches to 120 (low) and 160 (default) dpi get the smaller padding. Any other
        // density, for example 320, gets 9, 5, 9, 12 raw pixels.
        dpi = context.getResources().getDisplayMetrics().densityDpi;

        if (dpi == DisplayMetrics.DENSITY_LOW) {
            this.setPadding(4, 2, 4, 6);
        } else if (dpi == DisplayMetrics.DENSITY_DEFAULT) {
            this.setPadding(5, 3, 5, 7);
        } else {
            this.setPadding(9, 5, 9, 12);
        }
    }

    /***
     * Removes the border and restores the background for the current tint color.
     */
    public void clearBorder() {
        this.bordered = false;
        // A tint of 0 means none has been stored, since it is the field's default.
        if (this.tintColor == 0) {
            setBackgroundDrawable(null);
        } else {
            updateBackground();
            applyTint();
        }
    }

    /**
     * Update background.
     */
    public void updateBackground() {
        if (bordered) {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_border));
        } else {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_no_border));
        }
    }

    /**
     * Apply border.
     */
    public void applyBorder() {
        this.bordered = true;
        if (this.tintColor == 0) {
            this.setBackgroundResource(R.drawable.border);
        } else {
            updateBackground();
            applyTint();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The outline is drawn after the button's own content, so it sits on top of the background
        // and text.
        super.onDraw(canvas);

        if (bordered && (borderThickness >= 1)) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(
                    DensityUtil.dpToPx(borderThickness));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setDither(true);
            borderPaint.setAntiAlias(true);

            // The visible rect is in the view's own coordinates, so a partly hidden button is
            // outlined around its shown part only. The stroke is centered on that edge, so its
            // outer half falls outside the view.
            this.getLocalVisibleRect(visibleRect);
            borderPath.reset();
            borderPath.addRoundRect(new RectF(visibleRect),
                    10.0f,
                    10.0f,
                    Path.Direction.CW);
            canvas.drawPath(borderPath, borderPaint);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        this.tintColor = color;

    }

    /**
     * Sets border color.
     *
     * @param borderColor the border color
     */
    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    /**
     * Sets border thickness.
     *
     * @param borderThickness the border thickness
     */
    public void setBorderThickness(int borderThickness) {
        this.borderThickness = borderThickness;
        invalidate();
    }
}
