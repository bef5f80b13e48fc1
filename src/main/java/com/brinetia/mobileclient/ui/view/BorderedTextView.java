/*
 * A text view whose background is a mutable square border drawable. The fill colour, border
 * colour, thickness and on/off state are kept in fields, and every setter stores its value, then
 * calls applyBorder to rebuild the stroke and fill and reinstall the drawable.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.DensityUtil;

public class BorderedTextView extends AppCompatTextView {
	GradientDrawable border;
	int fillColor = 0; // TRANSPARENT
	boolean bordered = false;
	private int borderColor = Color.WHITE;
	private int borderThickness = 2;

	public BorderedTextView(Context context) {
		super(context);

		this.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		this.setTextColor(Color.WHITE);
	}

	private void applyBorder() {
		if(border == null) {
			// Created on first use; mutate() keeps these colour and stroke changes off other users
			// of the same drawable resource.
			border = (GradientDrawable) getResources().getDrawable(R.drawable.border_square)
					.mutate();
		}

		border.setColor(fillColor);

		if(bordered) {
			// The stroke treats thickness as dp, while the left padding uses the raw number as
			// pixels; a thickness of zero or below gives a 1 px stroke and 2 px padding.
			border.setStroke( borderThickness > 0
							  ? DensityUtil.dpToPx(borderThickness) : 1,
					borderColor );
			setPadding(borderThickness > 0 ? borderThickness : 2, 0, 0, 0);
		} else {
			border.setStroke(0, borderColor);
		}

		setBackgroundDrawable(border);
	}

	public void setBordered(boolean bBordered) {
		if(bBordered) addBorder();
		else removeBorder();
	}

	public void removeBorder() {
		bordered = false;
		applyBorder();
	}

	public void addBorder() {
		bordered = true;
		applyBorder();
	}

	@Override
	public void setBackgroundColor(int color) {
		fillColor = color;
		applyBorder();
	}

	public void setBorderColor(int color) {
		borderColor = color;
		applyBorder();
	}

	public void setBorderThickness(int thickness) {
		borderThickness = thickness;
		applyBorder();
	}
}
