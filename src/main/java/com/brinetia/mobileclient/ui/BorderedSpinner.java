/*
 * Spinner that swaps in a state-dependent dropdown background and can stroke a rounded border over
 * it in onDraw. Its list state lives in a ListItem stored as the view tag: initAdapter builds a
 * FilterableListAdapter from that item and stores it back there, and notifyAdapterChanged later
 * reaches the same adapter through the tag. The show/hide and color/thickness setters only change
 * fields and invalidate, so the border is recomputed on the next draw.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.StateListDrawable;

import androidx.appcompat.widget.AppCompatSpinner;

import app.chart.ListItem;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

public class BorderedSpinner extends AppCompatSpinner {

	StateListDrawable stateDrawable = null;

	private boolean drawBorder = true;

	Paint borderPaint = new Paint();
	Rect visibleRect = new Rect();

	private int borderColor = 0;
	private int borderThickness = 1;

	private final Path borderPath = new Path();

	public BorderedSpinner(Context context) {
		super(context);

		// StateListDrawable uses the first entry whose states all match, so order matters: the two
		// window-unfocused entries come first, and pressed is checked before the focused and
		// enabled entries.
		stateDrawable = new StateListDrawable();

		stateDrawable.addState(new int[] {-android.R.attr.state_window_focused,
				android.R.attr.state_enabled}, 
				getResources().getDrawable(R.drawable.btn_dropdown_normal));

		stateDrawable.addState(new int[] {-android.R.attr.state_window_focused,
				-android.R.attr.state_enabled},
				getResources().getDrawable(R.drawable.btn_dropdown_disabled));

		stateDrawable.addState(new int[] {android.R.attr.state_pressed}, 
				getResources().getDrawable(R.drawable.btn_dropdown_pressed));

		stateDrawable.addState(new int[] {android.R.attr.state_focused,
				android.R.attr.state_enabled}, 
				getResources().getDrawable(R.drawable.btn_dropdown_selected));

		stateDrawable.addState(new int[] {android.R.attr.state_enabled}, 
				getResources().getDrawable(R.drawable.btn_dropdown_normal));

		stateDrawable.addState(new int[] {android.R.attr.state_focused}, 
				getResources().getDrawable(R.drawable.btn_dropdown_disabled_focused));

		this.setBackgroundDrawable(stateDrawable);

		this.setClickable(true);
	}

	public void hideBorder() {
		this.drawBorder = false;
		this.invalidate();
	}

	/**
	 * The tag must be a ListItem. Its adapter is replaced, and the style is set before
	 * setAdapter so the first views are built with a non-null textStyle.
	 */
	public void initAdapter() {
		// The spinner's state is kept in its tag.
		ListItem spinnerState = (ListItem)this.getTag();

		spinnerState.adapter = new FilterableListAdapter<>(AppMain.appContext, R.layout.dsi_spinnerlayout, spinnerState.toList());
		spinnerState.adapter.setDropDownResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerState.adapter.setStyle(spinnerState.textStyle, spinnerState.foregroundColor, spinnerState.backgroundColor, spinnerState.justification);
		this.setAdapter(spinnerState.adapter);
	}

	public void showBorder() {
		this.drawBorder = true;
		this.invalidate();
	}

	/**
	 * Requires the tag to be a ListItem whose adapter was already set, as initAdapter does.
	 */
	public void notifyAdapterChanged() {
		ListItem spinnerState = (ListItem)this.getTag();
		spinnerState.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDraw (Canvas canvas) {
		// A thickness below 1 draws no border. The default color 0 is fully transparent, so
		// nothing shows until setBorderColor is called.
		if (drawBorder && borderThickness >= 1) {
			this.getLocalVisibleRect(visibleRect);
			borderPaint.setColor(borderColor);
			// Thickness is in dp: 2 dp at density 2.0 gives a 4 px stroke.
			borderPaint.setStrokeWidth(DensityUtil.dpToPx(borderThickness));
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setDither(true);
			borderPaint.setAntiAlias(true);
			borderPath.reset();
			borderPath.addRoundRect(new RectF(this.visibleRect), 10, 10, Path.Direction.CW);
			canvas.drawPath(borderPath, borderPaint);
				
		}
		// The border is stroked before super.onDraw, so the spinner's own content paints over it.
		super.onDraw(canvas);
	}

	public void setBorderColor(int color) {
		this.borderColor = color;
		this.invalidate();
	}

	public void setBorderThickness(int thickness) {
		this.borderThickness = thickness;
		this.invalidate();
	}

}
