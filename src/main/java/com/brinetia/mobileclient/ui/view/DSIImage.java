/*
 * Draws one image built from a bitmap inside the view's padding at a placement code: 0 centered, 1
 * stretched to fill, 3, 4 and 5 at the top-right, bottom-left and bottom-right corners, and
 * anything else at the top-left. setImageFile decodes the file with ImageDecoder on newer releases
 * to find animated frames, then passes the bitmap through setImageBitmap to setImage, which
 * replaces the stored drawable. onDraw sizes the drawable with fitDrawableBounds, clips to the
 * padded area and moves to the placement origin. It then draws either the bitmap or, when
 * animated, the decoded animation or a Movie read from the file, scaled to the view.
 * setImageDrawable does nothing, so drawables passed to it are never shown.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Rect;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image view that draws a bitmap at a chosen placement, or an animated image read from a file.
 */
public class DSIImage extends AppCompatImageView {
    private int placement = 0;
    private AnimatedImageDrawable animatedDrawable;
    private double density=1;
    private int dpi = 160;
    private Drawable image = null;
    private boolean animated = false;
    /**
     * ImageDecoder and AnimatedImageDrawable are used only above API 28; older releases fall back
     * to Movie.
     */
    private boolean canDecodeAnimated = Build.VERSION.SDK_INT>Build.VERSION_CODES.P;
    private File imageFile;

    /**
     * Instantiates a new Dsi image.
     *
     * @param context the context
     */
    public DSIImage(Context context) {
        super(context);
        setScaleMetrics(context);
    }

    /**
     * Placement 1 sets the bounds to the padded content size; any other placement uses the
     * intrinsic size times the display density, so 100 by 50 at density 2.0 gives 200 by 100. Only
     * the right and bottom edges are compared because this class always sets bounds from the
     * origin 0,0.
     */
    private void fitDrawableBounds(Drawable drawable, int placement) {
        if(drawable!=null) {
            Rect rect=drawable.getBounds();
            if (placement == 1) {
                int height = this.getHeight() - this.getPaddingBottom() - this.getPaddingTop();
                int width = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
                if(rect.bottom!=height || rect.right!=width) {
                    drawable.setBounds(0, 0, width, height);
                }
            } else {
                int height = (int) (drawable.getIntrinsicHeight() * density);
                int width = (int) (drawable.getIntrinsicWidth() * density);
                if(rect.bottom!=height || rect.right!=width) {
                    drawable.setBounds(0, 0, width, height);
                }
            }
        }
    }

    /**
     * The file is reopened and fully decoded on every frame. startTime fixes the animation's zero
     * point on the first frame. The invalidate at the end schedules the next frame, which keeps
     * the animation running. For example, a 1000 ms movie 2500 ms after start shows time 500.
     */
    private void drawMovie(Canvas canvas) {
        try (InputStream stream =
                AppMain.currentActivity.getContentResolver().openInputStream(Uri.fromFile(imageFile))) {
            Movie movie = Movie.decodeStream(stream);
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) {
                startTime = now;
            }
            // The modulo loops the animation; a duration of 0 stays on the first frame.
            int duration = movie.duration();
            movie.setTime(duration > 0 ? (int) ((now - startTime) % duration) : 0);
            movie.draw(canvas, 0, 0);
            invalidate();
        }catch (IOException ex){
            // A missing or unreadable file surfaces as an unchecked exception thrown during drawing.
            throw new RuntimeException(ex);
        }
    }

    private void setImage(Bitmap bitmap) {
        // Clearing the old drawable's callback stops it from invalidating this view after
        // replacement.
        if (this.image != null) {
            this.image.setCallback(null);
            this.image = null;
        }
        // A null bitmap leaves no image, and onDraw then draws nothing.
        if (bitmap != null) {
            // Marking the bitmap as 160 dpi fixes the density its intrinsic size is computed from.
            // These bounds are replaced in onDraw by fitDrawableBounds.
            bitmap.setDensity(160);
            this.image = new BitmapDrawable(bitmap);
            this.image.setBounds(0, 0, this.image.getIntrinsicWidth(), this.image.getIntrinsicHeight());
            this.image.setCallback(this);
            invalidate();
            requestLayout();
        }
        invalidate();
        requestLayout();
    }

    private long startTime;
    private void setScaleMetrics(Context context) {
        // density is the display scale factor used in fitDrawableBounds; every branch below sets
        // zero padding.
        density = context.getResources().getDisplayMetrics().density;
        dpi = context.getResources().getDisplayMetrics().densityDpi;
        if (dpi == DisplayMetrics.DENSITY_LOW) {
            this.setPadding(0, 0, 0, 0);
        } else if (dpi == DisplayMetrics.DENSITY_DEFAULT) {
            this.setPadding(0, 0, 0, 0);
        } else {
            this.setPadding(0, 0, 0, 0);
        }
    }


    /**
     * Sets animated.
     *
     * @param animated the animated
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Sets image file.
     *
     * @param bitmap the bitmap
     * @param s      the path of the image file
     */
    public void setImageFile(Bitmap bitmap, String s) {
        imageFile=new File(s);
        try {
            boolean animatedFrames = true;
            // decodeDrawable returns an AnimatedImageDrawable for a file with multiple frames and
            // another drawable type for a still image. Decoding errors are rethrown unchecked.
            if (canDecodeAnimated) {
                ImageDecoder.Source source = ImageDecoder.createSource(imageFile);
                animatedDrawable=new AnimatedImageDrawable();
                Drawable decoded = ImageDecoder.decodeDrawable(source);
                if (decoded instanceof AnimatedImageDrawable) {
                    animatedDrawable = (AnimatedImageDrawable) decoded;
                } else {
                    animatedFrames = false;
                }
            }
            // animated is set even without the decoder, so onDraw() then takes the Movie path; a
            // still image found by the decoder draws the bitmap. The bitmap still sets the size
            // and scale.
            this.animated = animatedFrames;
            setImageBitmap(bitmap);
        }catch (IOException ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Nothing is drawn without the bitmap, even for animated files, because the bitmap
        // supplies the bounds and scale.
        if(image!=null) {
            int left = this.getScrollX();
            int top = this.getScrollY();
            this.setBackgroundColor(Color.TRANSPARENT);
            fitDrawableBounds(image, placement);

            Rect rect = image.getBounds();
            int height = rect.bottom - rect.top;
            int width = rect.right - rect.left;
            // The clip is the padded content area shifted by the scroll offset, so nothing is
            // drawn into the padding.
            canvas.clipRect(
                    getPaddingLeft() + left,
                    getPaddingTop() + top,
                    left + this.getWidth() - getPaddingRight(),
                    top + this.getHeight() - getPaddingBottom());
            int ox, oy;
            // getRight() minus getLeft() is the view width. With zero padding, a 300 by 200 view
            // and a 100 by 50 image, case 0 gives an origin of 100,75 and case 5 gives 200,150.
            switch (placement) {
                case 3 /*TopRight*/:
                    ox = getScrollX() + this.getRight() - this.getLeft() - this.getPaddingRight() - width;
                    oy = getScrollY() + this.getPaddingTop();
                    break;
                case 4 /*BottomLeft*/:
                    ox = getScrollX() + this.getPaddingLeft();
                    oy = getScrollY() + this.getBottom() - this.getTop() - this.getPaddingBottom() - height;
                    break;
                case 5 /*BottomRight*/:
                    ox = getScrollX() + this.getRight() - this.getLeft() - this.getPaddingRight() - width;
                    oy = getScrollY() + this.getBottom() - this.getTop() - this.getPaddingBottom() - height;
                    break;
                case 0/*CenterCenter*/:
                    ox = getScrollX() + this.getPaddingLeft() + (this.getRight() - this.getLeft() - this.getPaddingRight() - width) / 2;
                    oy = getScrollY() + this.getPaddingTop() + (this.getBottom() - this.getTop() - this.getPaddingBottom() - this.getPaddingTop() - height) / 2;
                    break;
                default:
                    ox = getScrollX() + this.getPaddingLeft();
                    oy = getScrollY() + this.getPaddingTop();
                    break;
            }
            canvas.save();
            canvas.translate(ox, oy);
            if(animated ) {
                // Scaling by view size over intrinsic size makes the animation fill the whole
                // view; a 400-pixel width over a 200-pixel intrinsic width gives an x scale of 2.
                // This is applied after the translate, so the placement offset is kept.
                canvas.scale(
                        ((float) (this.getWidth())) / image.getIntrinsicWidth(),
                        ((float) (this.getHeight())) / image.getIntrinsicHeight());

                if (canDecodeAnimated) {
                    animatedDrawable.draw(canvas);
                    animatedDrawable.start();
                } else {
                    drawMovie(canvas);
                }
            }else{
                image.draw(canvas);
            }
            // Restore undoes the translate and scale; the earlier clip was applied before the
            // save, so it remains.
            canvas.restore();
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        setImage(bitmap);
    }

    /**
     * Sets placement.
     *
     * @param value the value
     */
    public void setPlacement(int value) {
        // Repaint and relayout happen only when the placement actually changes.
        if(placement!=value) {
            this.placement = value;
            invalidate();
            requestLayout();
        }
    }
}
