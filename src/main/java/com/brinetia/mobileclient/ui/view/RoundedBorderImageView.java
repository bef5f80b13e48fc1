/*
 * An image view that, after drawing its image, strokes a rounded rectangle around its visible area
 * when the border is switched on. Each setter stores its value and calls invalidate(), so the next
 * onDraw picks it up.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import com.brinetia.mobileclient.ui.DensityUtil;

public class RoundedBorderImageView extends AppCompatImageView{
    /**
     *  Custom Rounded ImageView with optional border.
     *
     *  @param borderThickness in dp.
     *
     * */

    Paint borderPaint = new Paint();
    Rect visibleRect = new Rect();
    private boolean borderVisible = false;
    private int borderColor = Color.WHITE;
    private int borderThickness = 1;
    private final Path borderPath = new Path();


    public RoundedBorderImageView(Context context){
        super(context);
    }


    public void setBorderVisible(boolean isVisible) {
        borderVisible = isVisible;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // A thickness of zero or below draws nothing even when the border is on.
        if(!borderVisible || borderThickness < 1) return;

        borderPaint.setColor(borderColor);
        // Thickness is held in dp and converted to pixels on every draw.
        borderPaint.setStrokeWidth( DensityUtil.dpToPx(borderThickness) );
        borderPaint.setStyle(Paint.Style.STROKE);
        // Uses only the on-screen part of the view, in its own coordinates.
        getLocalVisibleRect(visibleRect);
        borderPaint.setDither(true);
        borderPaint.setAntiAlias(true);
        borderPath.reset();

        // This radius is in canvas pixels, not dp.
        float cornerRadius = 10;
        borderPath.addRoundRect(new RectF(visibleRect),cornerRadius,cornerRadius, Path.Direction.CW);
        canvas.drawPath(borderPath,borderPaint);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setBorderThickness(int thickness) {
        borderThickness = thickness;
        invalidate();
    }
}
