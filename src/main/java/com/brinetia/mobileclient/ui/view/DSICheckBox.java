package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;

import com.brinetia.mobileclient.ui.DensityUtil;

/**
 * The type Dsi check box.
 */
public class DSICheckBox extends AppCompatCheckBox {

    /**
     * The Border paint.
     */
    Paint borderPaint = new Paint();
    /**
     * The Visible rect.
     */
    Rect visibleRect = new Rect();
    private boolean borderVisible = false;
    private int borderColor = 0xFFFFFFFF;
    private int borderThickness = 1;
    private final Path borderPath = new Path();

    /**
     * Instantiates a new Dsi check box.
     *
     * @param context the context
     */
    public DSICheckBox(Context context)
    {
        // Delegating to the two-argument constructor applies the 14sp text size and left/center
        // gravity; white text is set only on this code-created path, not when inflated from XML.
        this(context, null);
        this.setTextColor(Color.WHITE);
    }

    /***
     * Hide a border around the content view
     */
    public void hideBorder() {
        borderVisible = false;
        invalidate();
    }

    /***
     * Show a border around the content view
     */
    public void showBorder() {
        borderVisible = true;
        invalidate();
    }

    /***
     * Constructor
     * @param context Android App context
     * @param attrs the attrs
     */
    public DSICheckBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    }

    /***
     * Custom draw event adjusts to display a border around the control.
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // The border is stroked only while shown and with a thickness of at least 1; a thickness
        // of 0 or below draws nothing even after showBorder().
        if (borderVisible && (borderThickness >= 1)) {
            borderPaint.setColor(borderColor);
            borderPaint.setStrokeWidth(
                    DensityUtil.dpToPx(borderThickness));
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setDither(true);
            borderPaint.setAntiAlias(true);
            // The rect is in this view's own coordinates and covers only its on-screen part, so a
            // partly clipped box gets a border around the visible part only.
            getLocalVisibleRect(visibleRect);

            borderPath.reset();
            // Corner radii are 10 raw pixels and do not scale with density, unlike the stroke
            // width.
            borderPath.addRoundRect(new RectF(visibleRect),
                    10.0f,
                    10.0f, Path.Direction.CW);
            canvas.drawPath(borderPath, borderPaint);
        }

        // The border is drawn before the superclass, so the box and label paint on top of it.
        super.onDraw(canvas);
    }

    /**
     * Sets border color.
     *
     * @param borderColor the border color
     */
    public void setBorderColor(int borderColor) {
        this.borderColor=borderColor;
        invalidate();
    }

    /**
     * Sets border thickness.
     *
     * @param borderThickness the border thickness
     */
    public void setBorderThickness(int borderThickness) {
        this.borderThickness=borderThickness;
        invalidate();
    }
}
