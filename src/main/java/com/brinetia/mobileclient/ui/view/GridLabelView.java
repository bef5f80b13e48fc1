/*
 * Styles and lays out one text cell of a list row or a group header, taking colours, font, size
 * and justification from an FCListView and either an FCLineLabel or a GridItem. Line, column and
 * width percentage are stored for the row builder to place the cell, and the percentage is clamped
 * to 0–100. The string used for layout is kept in a private field through the setText overload.
 * onLayout measures that string against the screen width to choose between the requested alignment
 * and left-aligned, padded or ellipsized text. Once a label is found too wide, it stays in that
 * overflowing mode.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;

import java.util.Locale;

import app.chart.GridItem;
import app.controls.FCLineLabel;
import app.controls.FCListView;
import app.image.FontSource;
import formula.Value;
import flow.UserAction;
import util.StringUtils;

public class GridLabelView extends AppCompatTextView {
	private int lineNumber;
	private int colNumber;
	private int percentage;
	private String text;
	/**
	 * Gravity value chosen by applyStyle; onLayout reapplies it while the text fits and uses it to
	 * centre overflowing text with padding.
	 */
	public int alignment;
	int labelHeight;
	/**
	 * Set once the measured text exceeds the screen width; nothing here clears it, so later
	 * layouts keep using the padded, left-aligned path.
	 */
	boolean overflowing;
	/**
	 * Foreground colour recorded by applyFormat so a row can restore it after a temporary
	 * override.
	 */
	public int textColor = Color.BLACK;

	public GridLabelView(Context context) {
		super(context);
	}

	//caps the value at 50
	private int limitToFifty(int n){
		// For example, a transparency of 80 becomes 50 while 30 passes unchanged, before it is
		// turned into an alpha.
		return n > 50 ? 50 : n;
	}
	
	/**
	 * Attempts to style a group header created by updating a listView with 
	 * strings. 
	 * @param listView Contains the properties relevant to the header's style.
	 * @param headerText The view that the style will be applied to. 
	 * @param gridItem Acts as a receptacle for various style properties found in a listview.
	 */
	public void applyStyle(FCListView listView,GridLabelView headerText,GridItem gridItem) {
		// Colour names are unquoted and lower-cased with Locale.US before parsing, so case and
		// device locale don't affect matching; light gray is the fallback for both colours.
		gridItem.headerBackgroundColor=ColorUtils.parseColorWithAlpha(UserAction.unquote(listView.groupHeaderBackground.toLowerCase(Locale.US)),Color.LTGRAY,ColorUtils.toAlpha(limitToFifty(listView.transparency)));
		gridItem.headerForegroundColor=ColorUtils.parseColor(UserAction.unquote(listView.groupHeaderForeground.toLowerCase(Locale.US)),Color.LTGRAY);
		gridItem.headerFont.setBold(listView.groupHeaderFontBold);
		gridItem.headerFont.setItalic(listView.groupHeaderFontItalic);
		gridItem.headerFont.setUnderlined(listView.groupHeaderFontUnderline);
		gridItem.headerJustification=listView.groupHeaderJustification;
		float size = 0;
		// The size is read through the controller as a Value; when the property is absent, the
		// view keeps its current text size.
		Value size2 = listView.takeValue("GroupHeaderFontSize", AppMain.controller);
		if (size2 != null) {
			// type 2 holds a number, type 1 holds text
			switch (size2.type) {
				case 2:
					size = (float) size2.number;
					break;
				case 1:
					// Unparsable text leaves size at 0, and that 0 is still written to the header
					// font.
					try {
						size = Float.parseFloat(size2.text);
					} catch (Exception e) {
						//ignore
					}
					break;
			}
			gridItem.headerFont.setSize(size);
			// The unit comes from the header font, so the stored number is read in whatever unit
			// that font reports.
			headerText.setTextSize(gridItem.headerFont.getSizeUnit(),gridItem.headerFont.getSize());
		}
		String font = "";
		Value font2 = listView.takeValue("GroupHeaderFont",AppMain.controller);
		if (font2 != null) {
			// An empty or missing font name keeps the header font's current family.
			if (!StringUtils.isEmpty(font2.text)){
				font = UserAction.unquote(font2.text);
				gridItem.headerFont.setFontFamily(font);
			}
		}

		headerText.setTypeface(gridItem.headerFont.getTypeface());
		headerText.setBackgroundColor(gridItem.headerBackgroundColor);
		headerText.setTextColor(gridItem.headerForegroundColor);
		// justification: 0 left, 1 right, 2 center
		if(gridItem.headerJustification==0){
			headerText.alignment=Gravity.LEFT;
			headerText.setGravity(Gravity.LEFT);
		}
		else if(gridItem.headerJustification==1){
			headerText.alignment=Gravity.RIGHT;
			headerText.setGravity(Gravity.RIGHT);
		}
		else if(gridItem.headerJustification==2){
			headerText.alignment=Gravity.CENTER;			
			headerText.setGravity(Gravity.CENTER);
		}
	}


	public int getColNumber() {
		return colNumber;
	}

	public int getLabelHeight() {return labelHeight;}

	public int getLineNumber() {
		return lineNumber;
	}

	public int getPercentage() {
		return percentage;
	}

	/**
	 * Applies a FCLineLabel object's properties to a GridLabelView object, including attributes such as text color,
	 * text size, and justification.
	 * @param listView Contains the properties relevant to the label's style.
	 * @param line Provides the properties applied to the label view's style.
	 */
	public void applyFormat(FCListView listView,FCLineLabel line) {

		// Size defaults to 10 sp, and a parsed size of 0 also falls back to 10. Unlike applyStyle,
		// a font size that fails to parse isn't caught here, so the NumberFormatException reaches
		// the caller.
		float fontSize = 10;
		if (!StringUtils.isEmpty(line.fontSize)) {
			float ds = Float.parseFloat(UserAction.unquote(line.fontSize));
			if (ds != 0) {
				fontSize = ds;
			}
			setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

		} else
			setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

		if (!StringUtils.isEmpty(line.fontFamily)) {
			FontSource fSource= new FontSource();
			setTypeface(fSource.load(line.fontFamily));
		}
		// Missing or unparsable colours fall back to a transparent background and black text.
		setBackgroundColor(ColorUtils.parseColor(UserAction.unquote(line.backgroundColor), Color.TRANSPARENT));
		setTextColor(ColorUtils.parseColor(UserAction.unquote(line.foregroundColor), Color.BLACK));
		textColor=ColorUtils.parseColor(UserAction.unquote(line.foregroundColor), Color.BLACK);
		int TextFontStyle =0;

		// style bits: 1 bold, 2 italic, 4 underline
		if(line.bold){
			TextFontStyle |= 1;
		}
		if(line.italic){
			TextFontStyle |= 2;
		}
		if (line.underline) {
			TextFontStyle |= 4;
		}

		// Bold plus underline, for example, passes 5.
		TextStyleUtils.applyStyleToView(this, TextFontStyle);

		// Only the view's gravity is set here; the alignment field that onLayout reapplies is left
		// as it is.
		int colJust = line.justification;
		if (colJust == 0) {
			setGravity(Gravity.LEFT);
		} else if (colJust == 2) {
			setGravity(Gravity.CENTER);
		} else if (colJust == 1) {
			setGravity(Gravity.RIGHT);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom)	{
		// The string given to setText is measured here, so it must be set before the first layout.
		Paint paint = getPaint();
		String labelText = this.text;
		float textWidth = paint.measureText(labelText);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The limit is the full display width, not the view's width, so this branch only triggers
		// for text wider than the screen.
		int barWidth = metrics.widthPixels;
		if(textWidth > barWidth){
			overflowing = true;
			setGravity(Gravity.LEFT);
			// Left padding is dropped so wide text starts at the view's left edge.
			setPadding(0,this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
		} else if (!overflowing) {
				setGravity(this.alignment);
		} else {
			int left2 = this.getPaddingLeft();
			int width = getWidth();
			int pleft = left2;
			// Centring is imitated with left gravity plus left padding of half the spare width: a
			// 300 px view with 200 px of text gets 50 px. Other alignments keep the current left
			// padding.
			if ((alignment == Gravity.CENTER) && (width > paint.measureText(labelText))) {
				pleft = (int) (width - paint.measureText(labelText));
				int a = pleft / 2;
				pleft = a;
			}
			setPadding(pleft, this.getPaddingTop(), this.getPaddingRight(), this.getPaddingBottom());
			setGravity(Gravity.LEFT);
		}

		float width = paint.measureText(labelText);
		// Text wider than the view itself is forced onto one line and cut with an ellipsis at the
		// end.
		if(width > getWidth()){
			setSingleLine(true);
			setEllipsize(TextUtils.TruncateAt.END);
		}
		// Gravity and padding are changed before super lays out, so this pass already uses them.
		super.onLayout (changed, left, top, right, bottom);
	}
	
	public void setColNumber(int colNumber) {
		this.colNumber = colNumber;
	}
	@Override
	public void setHeight(int height){
		labelHeight=height;
	}
	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public void setPercentage(int percentage) {
		// Clamped because the row builder divides it by 100 to get a layout weight; 130 becomes
		// 100 and -5 becomes 0.
		if(percentage < 0){
			this.percentage = 0;
		}
		else if(percentage > 100){
			this.percentage = 100;
		}
		else{
			this.percentage = percentage;
		}

	}

	/**
	 * This is an overload, not TextView.setText(CharSequence): it stores the string for measuring
	 * and for getText but doesn't change the displayed text.
	 */
	public void setText(String text) {
		this.text = text;
	}
	@Override
	public String getText(){
		return text;
	}


}
