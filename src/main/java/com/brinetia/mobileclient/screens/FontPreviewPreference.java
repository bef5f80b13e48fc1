/*
 * A settings-screen entry that shows a sample line in the app's chosen font and size. Both values
 * start from the device handler's settings when the preference is created. The setters only store
 * new values, which appear on the next bind.
 */
package com.brinetia.mobileclient.screens;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import app.language.LanguageManager;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;

public class FontPreviewPreference extends Preference {
	
	private Typeface typeface = ScreenPreferences.toTypeface(AppMain.controller.deviceHandler.getAppFontName());
	private int textSize = AppMain.controller.deviceHandler.getAppFontHeight();
	private TextView sampleText;

	public FontPreviewPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setLayoutResource(R.layout.screen_font_sample);
	}
	
	public void setTextSize(int size) {
		
		this.textSize = size;
	}
	
	public void setTypeface(Typeface font) {
		
		this.typeface = font;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		this.sampleText = view.findViewById(R.id.screen_font_sample_txt);
		this.sampleText.setText(LanguageManager.getMainString("ScreenFontSample"));
		
		if (this.typeface != null) this.sampleText.setTypeface(this.typeface);
		
		// A size of 0 keeps the layout's own text size; any other value is applied in dip.
		if (this.textSize != 0) this.sampleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
		
	}
}
