package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.DensityUtil;

/**
 * An ImageButton that (optionally) has a bordered background, and supports
 * placement of an image within the button at various locations.
 */
public class DSIImageButton extends AppCompatButton {

  private int placement = 0;
  private double density = 1.0;
  private int densityDpi = 160;
  private Drawable image = null;
  private boolean bordered = true;
  private int backgroundColor;
  private int borderColor = Color.WHITE;
  private int borderThickness = 1;
  private final Paint borderPaint;
  private final Rect visibleRect;
  private final Path borderPath;

  /**
   * backgroundColor is still 0 here, so a bordered button gets the stroked border drawable and an
   * unbordered one gets no background at all.
   */
  public DSIImageButton(Context context, boolean bordered) {
    super(context);
    borderPaint = new Paint();
    visibleRect = new Rect();
    borderPath = new Path();
    if (bordered) {
      applyBorderBackground();
    }
    else {
      applyNoBorder();
    }
    setScaleMetrics(context);
    setTextColor(Color.BLACK);
  }

  /**
   * MULTIPLY tints the current background with backgroundColor; getBackground() must be non-null,
   * so this is only called right after applyStateListBackground.
   */
  private void applyColorFilter() {
    PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(this.backgroundColor, PorterDuff.Mode.MULTIPLY);
    getBackground().setColorFilter(colorFilter);
  }

  /**
   * Bounds always start at 0,0, so only bottom and right are compared; setBounds runs only when
   * the size actually changed, which avoids resetting it on every draw.
   */
  private void layoutDrawable(Drawable image, int placement) {
    if (image == null)
      return;
    Rect bounds = image.getBounds();
    if (placement == 1) {
      // Fill the whole button
      int imageHeight = getHeight() - getPaddingBottom() - getPaddingTop();
      int imageWidth = getWidth() - getPaddingRight() - getPaddingLeft();
      if ((bounds.bottom != imageHeight) || (bounds.right != imageWidth)) {
        image.setBounds(0, 0, imageWidth, imageHeight);
      }
    }
    else {
      // Size the image according to its intrinsic size and the screen density
      int imageHeight = (int) (this.density * image.getIntrinsicHeight());
      // The int cast truncates: a 25px-wide image at density 1.5 becomes 37, not 38.
      int imageWidth = (int) (this.density * image.getIntrinsicWidth());
      if ((bounds.bottom != imageHeight) || (bounds.right != imageWidth)) {
        image.setBounds(0, 0, imageWidth, imageHeight);
      }
    }
  }

  /**
   * Check if a point is positioned on the view provided
   * 
   * @param x the x location of the point
   * @param y the y location of the point
   * @param view the view to check against
   * 
   * @return true if the point is overlapping the view
   */
  private boolean isPointInView(float x, float y, View view) {
    // Screen coordinates are used because callers pass getRawX/getRawY; the comparisons are
    // strict, so a point on an edge counts as outside.
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int viewX = location[0];
    int viewY = location[1];

    // point is inside view bounds
    if ((x > viewX && x < (viewX + view.getWidth())) &&
        (y > viewY && y < (viewY + view.getHeight()))) {
      return true;
    }
    else {
      return false;
    }
  }

  /** Employ the state-list-based background with no border. */
  public void applyNoBorder() {
    this.bordered = false;
    // A backgroundColor of 0 selects the untinted path, whatever colour was meant.
    if (this.backgroundColor == 0) {
      setBackgroundDrawable(null);
    }
    else {
      applyStateListBackground();
      applyColorFilter();
    }
  }

  /** Employ the state-list-based background. */
  public void applyStateListBackground() {
    // Reads the bordered flag, so callers must set it before calling, as applyNoBorder and
    // applyBorderBackground do.
    if (bordered) {
      setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_border));
    }
    else {
      setBackgroundDrawable(getResources().getDrawable(R.drawable.statelist_button_no_border));
    }
  }
  
  /** apply border */
  public void applyBorderBackground(){
    this.bordered = true;
    if (this.backgroundColor == 0) {
      GradientDrawable border = (GradientDrawable) getResources().getDrawable(R.drawable.border).mutate();
      // A thickness of 0 or less still gets a 1px stroke; positive values are dp converted to
      // pixels.
      int borderThickness = 1;
      if ( this.borderThickness > 0 ) {
        borderThickness = DensityUtil.dpToPx(this.borderThickness);
      }
      border.setStroke( borderThickness, this.borderColor);
      setBackground(border);
    }
    else {
      applyStateListBackground();
      applyColorFilter();
    }
    
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (image != null) {
      // Get the scroll position so we can figure out where the visible rect
      // is (for clipping)
      int scrollX = getScrollX();
      int scrollY = getScrollY();

      // Adjust our image position so it is layed out correctly for its
      // placement
      layoutDrawable(image, this.placement);
      Rect bounds = image.getBounds();
      int imageHeight = bounds.bottom - bounds.top;
      int imageWidth = bounds.right - bounds.left;

      // This is where our image will originate relative to the 0,0 of the view
      int imageOriginX;
      int imageOriginY;

      // Clip out the padding region (the padding just acts as a way to space
      // out our image, and not become part of the image).
      canvas.save();
      canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(), scrollX + this.getWidth()
          - getPaddingRight(), scrollY + this.getHeight() - getPaddingBottom());

      // Determine where our image is going to be placed
      switch (this.placement) {
      case 3:
        // Top Right
        imageOriginX = getScrollX() + getRight() - getLeft() - getPaddingRight() - imageWidth;
        imageOriginY = getScrollY() + getPaddingTop();
        break;
      case 4:
        // Bottom Left
        imageOriginX = getScrollX() + getPaddingLeft();
        imageOriginY = getScrollY() + getBottom() - getTop() - getPaddingBottom() - imageHeight;
        break;
      case 5:
        // Bottom Right
        imageOriginX = getScrollX() + getRight() - getLeft() - getPaddingRight() - imageWidth;
        imageOriginY = getScrollY() + getBottom() - getTop() - getPaddingBottom() - imageHeight;
        break;
      case 0:
        // Center Center
        imageOriginX = getScrollX() + getPaddingLeft()
            + ((getRight() - getLeft() - getPaddingRight()) - imageWidth - getPaddingLeft()) / 2;
        imageOriginY = getScrollY() + getPaddingTop()
            + ((getBottom() - getTop() - getPaddingBottom()) - imageHeight - getPaddingTop()) / 2;
        break;
      case 1:
        // Fill the whole button
        imageOriginX = getScrollX() + getPaddingLeft();
        imageOriginY = getScrollY() + getPaddingTop();
        break;
      default:
        // The default is to take up the upper left hand corner
        imageOriginX = getScrollX() + getPaddingLeft();
        imageOriginY = getScrollY() + getPaddingTop();
      }

      // Actually move the origin to the point we just determined and draw the
      // damn thing.
      canvas.save();
      canvas.translate(imageOriginX, imageOriginY);

      // The filter is reapplied on every draw because the enabled state and background colour can
      // change. DST_OVER fills the image's transparent pixels with backgroundColor.
      if( !isEnabled() ){
        image.setColorFilter(Color.parseColor("gray"),PorterDuff.Mode.MULTIPLY);
      } else{
        if (backgroundColor != 0) {
          image.setColorFilter(backgroundColor, PorterDuff.Mode.DST_OVER);
        }
        else
          image.clearColorFilter();
      }

      // Draw our image
      image.draw(canvas);
      canvas.restore();
      canvas.restore();
    }

    // Draw border around button if its thickness is greater than 1 and it is bordered
    if ( bordered && this.borderThickness > 1 ) {
      getLocalVisibleRect(visibleRect);
      
      borderPaint.setColor(borderColor);
      borderPaint.setStrokeWidth(DensityUtil.dpToPx(borderThickness));
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setDither(true);
      borderPaint.setAntiAlias(true);
      
      borderPath.reset();
      borderPath.addRoundRect(new RectF(visibleRect), 10, 10, Path.Direction.CW);
      canvas.drawPath(borderPath, borderPaint);
    }
    // Called last so the label is drawn over the image and the border.
    super.onDraw(canvas);
  }


  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @SuppressWarnings("deprecation")
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Pressed feedback is swapped by hand only for untinted buttons; tinted ones rely on the
    // state-list drawable. Moving off the view restores the normal background.
    if ( this.backgroundColor == 0 ) {
      if (event.getAction() == MotionEvent.ACTION_DOWN ){
        if ( bordered ) {
          setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_pressed));  
        } else {
          setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_default_pressed_no_bdr));
        }
        System.out.println("Touch Called");
      } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
        if ( bordered ) {
          applyBorderBackground();
        } else {
          applyNoBorder();
        }
      } else if (event.getAction() == MotionEvent.ACTION_MOVE ){
        if (!isPointInView(event.getRawX(),event.getRawY(),this)){
          if ( bordered ) {
            applyBorderBackground();
          } else {
            applyNoBorder();
          }
        }
      } 
    }

    return super.onTouchEvent(event);
  }

  /**
   * Only stores the colour and does not call super or invalidate; it takes effect on the next
   * applyBorderBackground/applyNoBorder call, the next touch, or the next draw of the image.
   */
  @Override
  public void setBackgroundColor(int bgcolor) {
    this.backgroundColor = bgcolor;
  }

  public void setBorderColor( int bordercolor ) {
    this.borderColor = bordercolor;
    // Draw updated border color
    invalidate();
  }

  public void setBorderThickness (int bordersize) {
    this.borderThickness = bordersize;    
    // Draw updated border thickness
    invalidate();
  }

  @Override
  public void setCompoundDrawables(Drawable left, Drawable top, Drawable rright, Drawable bottom) {
    // Ignored; it only serves to prevent callers changing the properties of
    // our buttons.
  }

  @Override
  public void setCompoundDrawablesWithIntrinsicBounds(int left, int top, int rright, int bottom) {
    // Ignored; it only serves to prevent callers changing the properties of
    // our buttons.
  }
  
  @Override
  public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top, Drawable rright, Drawable bottom) {
    // Ignored; it only serves to prevent callers changing the properties of
    // our buttons.
  }

  /**
   * Replace the image drawable associated with this button. A null bitmap
   * only removes the current image.
   * 
   * @param image the bitmap from which to create an image drawable
   */
  public void setImage(Bitmap image) {
    // Detach the old one if one exists
    if (this.image != null) {
      // Clearing the callback stops the old drawable from invalidating this view.
      this.image.setCallback(null);
      this.image = null;
      invalidate();
    }

    // Create a new BitmapDrawable if there is a bitmap
    if (image != null) {
      // Marks the bitmap as 160 dpi; scaling to the screen is then done in layoutDrawable from
      // this.density.
      image.setDensity(DisplayMetrics.DENSITY_DEFAULT);

      this.image = (Drawable) new BitmapDrawable(image);
      this.image.setBounds(0, 0, this.image.getIntrinsicWidth(), this.image.getIntrinsicHeight());
      this.image.setCallback(this);

      // Fire up the default background if this button is bordered
      if (this.bordered) {
        // This replaces any tinted or re-stroked background with the plain border resource.
        this.setBackgroundResource(R.drawable.border);
      }
      invalidate();
      requestLayout();
    }
  }

  /**
   * Set the placement of the image with respect to the button.
   * 
   * @param placement the placement of the image within the button. Values:
   *          0 - center center, 1 - fill the button, 3 - top right,
   *          4 - bottom left, 5 - bottom right, any other - top left.
   */
  public void setPlacement(int placement) {
    // Layout and redraw are requested only when the value changes.
    if (this.placement != placement) {
      this.placement = placement;
      invalidate();
      requestLayout();
    }
  }

  protected void setScaleMetrics(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    this.density = (double) metrics.density;
    this.densityDpi = metrics.densityDpi;
   
    // setPadding takes raw pixels per density bucket: 120 dpi gives 4,2,4,6; 160 gives 7,4,7,9;
    // every other density, including higher ones, gives 9,5,9,12.
    if (this.densityDpi == 120)
      setPadding(4, 2, 4, 6);
    else if (this.densityDpi == 160){ // medium resolution; default
      setPadding(7,4,7,9); //left,top,right,bottom
    } else
      setPadding(9, 5, 9, 12);
  }

}
