/*
 * Draws a light and dark checkerboard: each bounds change recomputes the grid size and renders the
 * cells once into a bitmap the size of the bounds, which draw then copies onto the canvas.
 */
package ui.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Tiles a drawable with a checkerboard pattern to designate transparent areas of a bitmap.
 */
public class CheckerboardDrawable extends Drawable {

    private Bitmap pattern;

    private int cellSize = 5;

    private Paint bitmapPaint = new Paint();
    private Paint lightPaint = new Paint();
    private Paint darkPaint = new Paint();

    private int rows;
    private int columns;

    /**
     * cellSize must be nonzero, since onBoundsChange divides by it.
     */
    public CheckerboardDrawable(int cellSize) {
        this.cellSize = cellSize;

        lightPaint.setColor(Color.WHITE);
        darkPaint.setColor(Color.DKGRAY);
    }

    private void renderPattern() {
        // Empty bounds leave any earlier pattern in place, and before a first render draw paints
        // nothing.
        if (getBounds().width() <= 0 || getBounds().height() <= 0) return;

        pattern = Bitmap.createBitmap(getBounds().width(), getBounds().height(), Bitmap.Config.ARGB_8888);
        Canvas tempPatternCanvas = new Canvas(pattern);
        Rect square = new Rect();

        boolean isRowEven = true;
        for (int r = 0; r <= rows; r++) {
            // Each row starts with the color opposite the row above, so neighbouring cells differ
            // both across and down.
            boolean isColumnEven = isRowEven;
            for (int c = 0; c <= columns; c++) {
                square.top = r * cellSize;
                square.left = c * cellSize;
                square.bottom = square.top + cellSize;
                square.right = square.left + cellSize;
                tempPatternCanvas.drawRect(
                        square,
                        isColumnEven
                                ? lightPaint
                                : darkPaint);
                isColumnEven = !isColumnEven;
            }
            isRowEven = !isRowEven;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (pattern != null && !pattern.isRecycled()) {
            canvas.drawBitmap(pattern, null, getBounds(), bitmapPaint);
        }
    }

    /**
     * Alpha and color filters are ignored; the cells always use white and dark gray.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }


    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        int width = bounds.width();
        int height = bounds.height();
        // Integer division truncates before ceil, so width 23 with cellSize 5 gives 4 columns; the
        // inclusive loop bound in renderPattern then draws cells 0 to 4, covering pixels up to 25.
        columns = (int) Math.ceil(width / cellSize);
        rows = (int) Math.ceil(height / cellSize);

        renderPattern();
    }
}
