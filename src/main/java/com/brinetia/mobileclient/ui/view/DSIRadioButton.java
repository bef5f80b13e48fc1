/*
 * Builds a radio button whose check mark comes from app drawables chosen by checked, pressed,
 * focused and window-focus state, with 14sp left-aligned text padded past the mark. It can draw a
 * rounded outline behind its content, switched by showBorder and hideBorder and shaped by
 * setBorderColor and setBorderThickness, each of which triggers a redraw. A listener set through
 * setOnCheckedChangeDSIWidgetListener hears about check changes made through setChecked, before
 * the new state is stored. The one-argument constructor runs setupDrawables a second time after
 * the two-argument one, then sets white text.
 */
package com.brinetia.mobileclient.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.DensityUtil;

@SuppressLint("AppCompatCustomView")
public class DSIRadioButton extends RadioButton
{
	Drawable buttonDrawable;

	Paint borderPaint = new Paint();
	Rect visibleRect = new Rect();
	private boolean borderEnabled = false;
	private int borderColor = Color.WHITE;
	/**
	 * Border width in dp before conversion; onDraw skips the border for any value below 1.
	 */
	private int borderThickness = 1;
	private final Path borderPath = new Path();

	final float density = getContext().getResources().getDisplayMetrics().density;

	public DSIRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
		setupDrawables();
	}

	public DSIRadioButton(Context context)
	{
		this(context, null);
		setupDrawables();

		setTextColor(Color.WHITE);

	}

	private void setupDrawables()
	{
		// A StateListDrawable uses the first entry whose state set matches, so order matters: the
		// two entries for a window without focus come first and override the pressed and focused
		// looks, and the last two catch every remaining state by checked alone.
		StateListDrawable drawableTemp = new StateListDrawable();
		drawableTemp.addState(new int[]
		{ android.R.attr.state_checked, -android.R.attr.state_window_focused },
		getResources().getDrawable(R.drawable.btn_radio_on));
		drawableTemp.addState(new int[]
		{ -android.R.attr.state_checked, -android.R.attr.state_window_focused },
		getResources().getDrawable(R.drawable.btn_radio_off));
		drawableTemp.addState(new int[]
		{ android.R.attr.state_checked, android.R.attr.state_pressed },
		getResources().getDrawable(R.drawable.btn_radio_on_pressed));
		drawableTemp.addState(new int[]
		{ -android.R.attr.state_checked, android.R.attr.state_pressed },
		getResources().getDrawable(R.drawable.btn_radio_off_pressed));
		drawableTemp.addState(new int[]
		{ android.R.attr.state_checked, android.R.attr.state_focused },
		getResources().getDrawable(R.drawable.btn_radio_on_selected));
		drawableTemp.addState(new int[]
		{ -android.R.attr.state_checked, android.R.attr.state_focused },
		getResources().getDrawable(R.drawable.btn_radio_off_selected));
		drawableTemp.addState(new int[]
		{ android.R.attr.state_checked },
		getResources().getDrawable(R.drawable.btn_radio_on));
		drawableTemp.addState(new int[]
		{ -android.R.attr.state_checked },
		getResources().getDrawable(R.drawable.btn_radio_off));
		setButtonDrawable(drawableTemp);

		buttonDrawable = drawableTemp;

		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);

		// Left padding is the btn_radio_on drawable's intrinsic width plus 3 pixels, so the text
		// starts just right of the mark; a 32-pixel drawable gives 35.
		setPadding(getResources().getDrawable(R.drawable.btn_radio_on)
			.getIntrinsicWidth()
			+ 3, 0, 0, 0);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT);

		setLayoutParams(layoutParams);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);


	}

	public void hideBorder()
	{
		borderEnabled = false;
		invalidate();
	}

	public void showBorder()
	{
		borderEnabled = true;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Drawn before super.onDraw so the mark and text paint over the outline, using the visible
		// part of the view in its own coordinates with 10-pixel corner radii.
		if (borderEnabled && borderThickness >= 1)
		{
			getLocalVisibleRect(visibleRect);
			borderPaint.setColor(borderColor);
			borderPaint.setStrokeWidth(DensityUtil.dpToPx(borderThickness));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setDither(true);
			borderPaint.setAntiAlias(true);
			borderPath.reset();
			borderPath.addRoundRect(new RectF(visibleRect), 10f, 10f, Path.Direction.CW);
			canvas.drawPath(borderPath, borderPaint);
		}

		super.onDraw(canvas);
	}

	public void setBorderColor(int color)
	{
		borderColor = color;
		invalidate();
	}

	public void setBorderThickness(int thickness)
	{
		borderThickness = thickness;
		invalidate();
	}

	@Override
	public void setChecked(boolean checked)
	{
		// The listener runs only on a real change and before super.setChecked, so isChecked()
		// inside it still returns the old value.
		if (isChecked() != checked)
		{
			if (checkedListener != null)
			{
				checkedListener.onCheckedChanged(DSIRadioButton.this, checked);
			}
		}
		super.setChecked(checked);
	}

	private CompoundButton.OnCheckedChangeListener checkedListener;

	public void setOnCheckedChangeDSIWidgetListener(CompoundButton.OnCheckedChangeListener listener)
	{
		this.checkedListener = listener;
	}

}
