/*
 * Provides a touch surface with two modes chosen by whether a "maskimage" attribute loaded a
 * bitmap. Without a mask, finger moves build a smoothed stroke path in the pen colour, and each
 * finished stroke is drawn onto a backing bitmap; with a mask, each move copies the square of the
 * mask under the finger onto the backing bitmap, uncovering the image bit by bit. buildLayout()
 * must run before any touch or draw, because it creates the backing bitmap and its canvas and sets
 * the pen colour and size. onDraw() paints the backing bitmap, then the live stroke, then a cursor
 * circle.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

import app.core.ApplicationContext;
import app.property.ColorProperty;
import app.property.Property;
import app.util2.BitmapLoader;
import app.util2.DisplayUtil;
import app.util2.Logger;
import util.ShapeDrawable2;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ScratchContainer extends WireContainer
{
    private final Paint maskPaint;
    private final Path cursorPath;
    /**
     * Null selects drawing mode; a loaded bitmap selects reveal mode.
     */
    private Bitmap maskBitmap;
	private Bitmap canvasBitmap;
	/**
	 * Draws into canvasBitmap; recreated whenever buildLayout() replaces the bitmap.
	 */
	private Canvas bitmapCanvas;
	
    private Paint strokePaint;
    private Path strokePath;
    private float lastX;
    private float lastY;
    /**
     * Used as the stroke width and as the side of the revealed square.
     */
    private int penSize;

    public ScratchContainer(Context context)
    {
        super(context);

        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setStrokeJoin(Paint.Join.MITER);
        maskPaint.setStrokeWidth(0);
        cursorPath = new Path();

        strokePath = new Path();
        strokePaint = new Paint(Paint.DITHER_FLAG);

        // accept() reads this property when a "background" key arrives.
        PropertyMap.register(new ColorProperty("background", Property.Access.ReadWrite, 0x000000));
    }

    /**
     * Moves below 4 px on both axes are ignored, which keeps the path from growing on tiny
     * jitters.
     */
    private void moveStroke(float x, float y)
    {
        Logger.info("canvas", "draw move");

        float movedX = Math.abs(x - lastX);
        float movedY = Math.abs(y - lastY);

        if (movedX >= 4 || movedY >= 4)
        {
            if (!hasMask())
            {
                Logger.info("canvas", "Touch tolerance exceeded.");
                // The last point is the control point and the midpoint is the end: from (0,0) to
                // (10,4) the curve ends at (5,2), so the next segment starts where this one stops.
                strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                lastX = x;
                lastY = y;

                cursorPath.reset();
                // The cursor is a circle of radius 30 around the latest point.
                cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
            }
            else
            {
                // In reveal mode lastX and lastY keep the touch-down point, so the 4 px threshold
                // is measured from there.
                revealAt((int)x, (int)y, penSize);
            }
        }
    }

    private void startStroke(float x, float y)
    {
        Logger.info("canvas", "draw start");
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    // Finish the current stroke
    private void endStroke()
    {
        Logger.info("canvas", "draw stop");
        strokePath.lineTo(lastX, lastY);
        cursorPath.reset();

        // draw the finished stroke to the backing bitmap
        if (!hasMask())
        {
            // Only drawing mode commits the stroke; in reveal mode revealAt() has already drawn
            // onto the bitmap.
            bitmapCanvas.drawPath(strokePath, strokePaint);
        }
        strokePath.reset();
    }

    private boolean hasMask()
    {
        return maskBitmap != null;
    }

    // copies the part of the mask image under the pen onto the backing bitmap
    private void revealAt(int x, int y, int size)
    {
        // Touch coordinates are used directly as mask pixel coordinates and as the drawing
        // position on the backing bitmap. The square is clipped to the mask: with x=5, y=100 and
        // size 12, the radius is 6, the left edge -1 becomes 0 and the region is 11 by 12 starting
        // at (0,94).
        int radius = size / 2;
        int canvasHeight = maskBitmap.getHeight();
        int canvasWidth = maskBitmap.getWidth();

        int leftBound = x - radius;
        int topBound = y - radius;
        int rightBound = x + radius;
        int bottomBound = y + radius;

        if (leftBound < 0)
        {
            leftBound = 0;
        }
        if (topBound < 0)
        {
            topBound = 0;
        }
        if (rightBound > canvasWidth)
        {
            rightBound = canvasWidth;
        }
        if (bottomBound > canvasHeight)
        {
            bottomBound = canvasHeight;
        }

        int width = rightBound - leftBound;
        // A zero or negative width or height means the touch lies wholly outside the mask, and
        // nothing is drawn.
        if (width > 0)
        {
            int height = bottomBound - topBound;
            if (height > 0)
            {
                Bitmap bmp = Bitmap.createBitmap(maskBitmap, leftBound, topBound, width, height);
                Paint emptyPaint = new Paint();
                emptyPaint.setColor(0);
                bitmapCanvas.drawBitmap(bmp, leftBound, topBound, null);
            }
        }
    }

    @Override
    public void refreshDataSource()
    {
        super.refreshDataSource();

        // register the data source
        ApplicationContext.getInstance().getSessionStore().registerForRefresh(this);
    }

    @Override
    public void accept(String key, String value)
    {
        super.accept(key, value);

        if ("background".equalsIgnoreCase(key))
        {
            int intColor = PropertyMap.getColor("background");

            setBackgroundColor(intColor);

            // if a shape drawable is in use, rebuild it with the new background color; this is needed, because
            // setBackgroundColor() removes all previously applied element traits (border-radius etc.)
            if (getShapeDrawable() != null)
            {
                // get decorators
                String borderSize = getAttributeManager().getAttribute("borderwidth", this);
                // A null attribute means the attribute is not set.
                String borderColor = getAttributeManager().getAttribute("bordercolor", this);
                String borderRadius = getAttributeManager().getAttribute("cornerradius", this);

                // only rebuild when a corner radius or a border width is set
                if (borderRadius != null || borderSize != null)
                {
                    // get meaningful color values
                    final int iBorderColor = (borderColor != null ? parseColor(borderColor, Color.alpha(0x00000000)) : Color.alpha(0x00000000));

                    // user value; use zero as default value
                    final int iBorderRadius = (borderRadius != null && !borderRadius.isEmpty() ? DisplayUtil.dpToPx((int) Float.parseFloat(borderRadius)) : 0);
                    // Values are parsed as floats and cut to whole dp before conversion, so "2.7"
                    // becomes 2 dp; a non-numeric value throws NumberFormatException.
                    final int iBorderSize = (borderSize != null && !borderSize.isEmpty() ? DisplayUtil.dpToPx((int) Float.parseFloat(borderSize)) : 0);

                    // save a new instance of shape drawable
                    setShapeDrawable(new ShapeDrawable2(iBorderRadius, intColor, iBorderColor, iBorderSize));
                    // Set again because setBackgroundColor() above replaced the shaped background.
                    setBackgroundDrawable(getShapeDrawable());
                }
            }
        }
    }

    @Override
    public void loadAttributes()
    {
        super.loadAttributes();
        // The cursor circle is drawn with this paint, colour 0.
        maskPaint.setColor(0);

        String maskImage = getAttributeManager().getAttribute("maskimage", this);
        if (maskImage != null){
            // Loaded once here; without the attribute the field stays null and the surface stays
            // in drawing mode.
            maskBitmap = new BitmapLoader().loadAsset(maskImage);
            Logger.error("canvas", "maskImage loaded");
        }
    }

    @Override
    public void buildLayout()
    {
        // build the layout with base operations
        super.buildLayout();

        // The first build creates a bitmap of the layout size; later builds scale the old bitmap
        // to the new size so earlier strokes are kept. The layout params must give positive pixel
        // sizes, since createBitmap rejects non-positive sizes.
        if(canvasBitmap == null){
        canvasBitmap = Bitmap.createBitmap(
              getLayoutParams().width, getLayoutParams().height, Bitmap.Config.ARGB_8888);
        }
        else{
            canvasBitmap = Bitmap.createScaledBitmap(canvasBitmap, getLayoutParams().width, getLayoutParams().height, false);
        }
        bitmapCanvas = new Canvas(canvasBitmap);

        strokePaint.setDither(true);
        String strokeColor = getAttributeManager().getAttribute("pencolor", this);
        if(strokeColor != null){
            // A pen colour that cannot be parsed falls back to green, the same as a missing one.
            strokePaint.setColor(parseColor(strokeColor, Color.GREEN));
        }
        else{
            strokePaint.setColor(Color.GREEN);
        }
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        String penSizeStr = getAttributeManager().getAttribute("pensize", this);
        if (penSizeStr != null)
        {
            // Must be a whole number of pixels, or parseInt throws; 12 is the default.
            penSize = Integer.parseInt(penSizeStr);
        }
        else
        {
            penSize = 12;
        }
        strokePaint.setStrokeWidth(penSize);

        if (hasMask())
        {
            Logger.error("canvas", "isScratcher branch triggered");
        }

        setLayoutBuilt(true);
    }

    @Override
    public void applyOnLoad(Map<String, String> defaultValues) throws IOException
    {
        // Up to 10 descendants are loaded with the given defaults, or with an empty map when none
        // are given; more than that is reported to the session store and nothing is loaded.
        if (getRecursiveChildCount() <= 10)
        {
            Map<String, String> _defaultValues = new HashMap<String, String>();

            if (defaultValues != null)
            {
                _defaultValues = defaultValues;
            }

            for (WireContainer container : children)
            {
                container.applyOnLoad(_defaultValues);
            }
        }
        else
        {
            ApplicationContext.getInstance().getSessionStore().reportTooManyChildren(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Order matters: committed strokes first, then the live stroke on top, then the cursor.
        canvas.drawBitmap(canvasBitmap, 0, 0, strokePaint);
        canvas.drawPath(strokePath, strokePaint);
        canvas.drawPath(cursorPath, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Every touch event counts as interaction, including ones that draw nothing.
        markInteraction();
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                moveStroke(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                invalidate();
                break;
        }
        // Returning true consumes ACTION_DOWN, which Android needs before it delivers the later
        // MOVE and UP events of the gesture.
        return true;
    }

    @Override
    public String getProperty(String key)
    {
        // A null value from the base class is turned into an empty string, so callers never get
        // null.
        String value = super.getProperty(key);

        if (value != null)
        {
            return value;
        }

        return "";
    }
}
