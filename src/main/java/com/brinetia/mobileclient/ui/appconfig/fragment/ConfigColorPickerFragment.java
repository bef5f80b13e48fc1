/*
 * Lets the user pick a colour with a picker control or by typing HSV, RGB or hex values, keeps all
 * fields in step, and saves each change as a #rrggbb string. The picker and the three focus
 * listeners all end in onColorChanged, which refreshes every field through showColor and saves the
 * hex string. The starting colour comes from the INITIAL_COLOR argument, and after recreation from
 * the saved state written in onSaveInstanceState.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.app.FragmentManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

import util.ServiceRegistry;
import util.StringUtils;

public class ConfigColorPickerFragment extends PreferenceDetailFragment implements OnColorChangedListener {

	private DSIColorPicker colorPicker 			= null;
	private TextView previewView 				= null;
	private EditText hsvHueField 				= null;
	private EditText hsvSaturationField 		= null;
	private EditText hsvValueField 				= null;
	private EditText rgbRedField 				= null;
	private EditText rgbGreenField 				= null;
	private EditText rgbBlueField 				= null;
	private EditText hexField					= null;

	/**
	 * Scratch HSV values shared by showColor, which fills them from a colour, and the HSV
	 * listener, which overwrites them from the fields.
	 */
	private float[] hsvValues = new float[3];
	/**
	 * Stays white unless the INITIAL_COLOR argument or the saved state supplies another colour.
	 */
	private int initialColor = android.graphics.Color.WHITE;

	private HexFocusListener hexListener = null;
	private HsvFocusListener hsvListener = null;
	private RgbFocusListener rgbListener = null;
	/**
	 * The hex field that already has a TextWatcher, so showColor adds the watcher only once.
	 */
	private EditText watchedHexField = null;

	/**
	 * Must run after initViews, because it sets listeners on the fields found there. Typed values
	 * apply only when a field loses focus.
	 */
	private void attachFocusListeners(){

		hexListener = new HexFocusListener(this);
		hexField.setOnFocusChangeListener(hexListener);

		hsvListener = new HsvFocusListener(this);
		hsvHueField.setOnFocusChangeListener(hsvListener);
		hsvSaturationField.setOnFocusChangeListener(hsvListener);
		hsvValueField.setOnFocusChangeListener(hsvListener);

		rgbListener = new RgbFocusListener(this);
		rgbRedField.setOnFocusChangeListener(rgbListener);
		rgbBlueField.setOnFocusChangeListener(rgbListener);
		rgbGreenField.setOnFocusChangeListener(rgbListener);
	}

	class HexFocusListener implements View.OnFocusChangeListener{

		OnColorChangedListener colorCallback = null;

		HexFocusListener(OnColorChangedListener listener){
			colorCallback = listener;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if(!hasFocus){

				EditText currentField = (EditText)v;
				String hexValue = currentField.getText().toString();

				// A missing # is added, so ff8800 becomes #ff8800. Text that Color.parseColor
				// rejects is logged and leaves the colour unchanged.
				if(!hexValue.startsWith("#")){
					hexValue = String.format("#%s",hexValue);
				}

				try {
					int newColor = Color.parseColor(hexValue);
					colorPicker.setColor(newColor);
					colorCallback.onColorChanged(newColor);
				} catch (Exception e) {
					// Invalid Color
					ServiceRegistry.logger.logError(1,"Invalid Color ",e);
				}
			}
		}

	}

	class HsvFocusListener implements View.OnFocusChangeListener{

		OnColorChangedListener colorCallback = null;

		HsvFocusListener(OnColorChangedListener listener){
			colorCallback = listener;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if(!hasFocus){


				try {

					// Hue is in degrees and saturation and value run from 0 to 1; for example, 0,
					// 1, 1 gives opaque red. Non-numeric text is caught and logged.
					hsvValues[0] = Float.parseFloat(hsvHueField.getText().toString());
					hsvValues[1] = Float.parseFloat(hsvSaturationField.getText().toString());
					hsvValues[2] = Float.parseFloat(hsvValueField.getText().toString());

					int newColor = Color.HSVToColor(255, hsvValues);

					colorPicker.setColor(newColor);
					colorCallback.onColorChanged(newColor);

				} catch (Exception e) {
					// Invalid Color
					ServiceRegistry.logger.logError(1,"Invalid Color ",e);
				}
			}
		}

	}

	class RgbFocusListener implements View.OnFocusChangeListener{

		OnColorChangedListener colorCallback = null;

		RgbFocusListener(OnColorChangedListener listener){
			colorCallback = listener;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			if(!hasFocus){

				try {

					int red = Integer.parseInt(rgbRedField.getText().toString());
					int green = Integer.parseInt(rgbGreenField.getText().toString());
					int blue = Integer.parseInt(rgbBlueField.getText().toString());
					// Values outside 0 to 255 are thrown here and end in the logging catch, so red
					// 300 changes nothing.
					if(red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255){
						throw new IllegalArgumentException("RGB value out of range");
					}

					int newColor = Color.argb(255, red, green, blue);

					colorPicker.setColor(newColor);
					colorCallback.onColorChanged(newColor);

				} catch (Exception e) {
					// Invalid Color
					ServiceRegistry.logger.logError(1,"Invalid Color ",e);
				}
			}

		}

	}

	@Override
	protected void initViews(View view){

		super.initViews(view);

		colorPicker = (DSIColorPicker)view.findViewById(R.id.color_picker_control);
		colorPicker.setOnColorChangedListener(this);
		previewView = (TextView)view.findViewById(R.id.preview);
		rgbRedField = (EditText)view.findViewById(R.id.rgbRed);
		rgbGreenField = (EditText)view.findViewById(R.id.rgbGreen);
		rgbBlueField = (EditText)view.findViewById(R.id.rgbBlue);
		hsvHueField = (EditText)view.findViewById(R.id.hsvHue);
		hsvSaturationField = (EditText)view.findViewById(R.id.hsvSaturation);
		hsvValueField = (EditText)view.findViewById(R.id.hsvValue);
		hexField  = (EditText)view.findViewById(R.id.hexField);

		// initialColor is already set here, because onCreateView calls readArguments first.
		colorPicker.setColor(initialColor);
		showColor(initialColor);

	}

	@Override
	protected void readArguments(){

		super.readArguments();

		// getArguments() must be non-null here. An empty or missing value keeps white, and an
		// unparseable one is logged and also gives white.
		String colorValue = getArguments().getString("INITIAL_COLOR","");

		if(!StringUtils.isEmpty(colorValue)){
			try {
				initialColor = Color.parseColor(colorValue);
			} catch (Exception e) {
				ServiceRegistry.logger.logError(1,"Error parsing color ",e);
				initialColor = Color.WHITE;
			}
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// After recreation, a saved colour replaces the argument value; then the fields are
		// refreshed to match.
		if(savedInstanceState != null){
			initialColor = savedInstanceState.getInt("INITIAL_COLOR",initialColor);
			colorPicker.setColor(initialColor);
		}
		showColor(initialColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		readArguments();

		View view = inflater.inflate(R.layout.appconfig_colorpicker_detail_layout,container,false);

		initViews(view);

		setHasOptionsMenu(true);

		colorPicker.requestFocus();

		attachFocusListeners();

		return view;

	}

	private void showColor(int color){

		previewView.setBackgroundColor(color);

		Color.colorToHSV(color,hsvValues);

		hsvHueField.setText(String.valueOf(hsvValues[0]));
		hsvSaturationField.setText(String.valueOf(hsvValues[1]));
		hsvValueField.setText(String.valueOf(hsvValues[2]));

		rgbRedField.setText(String.valueOf(Color.red(color)));
		rgbGreenField.setText(String.valueOf(Color.green(color)));
		rgbBlueField.setText(String.valueOf(Color.blue(color)));

		// For an opaque colour the hex string has eight digits starting with ff, so dropping two
		// leaves rrggbb; for example, white 0xFFFFFFFF gives #ffffff.
		String hexValue = Integer.toHexString(color);
		hexValue = hexValue.substring(2);

		hexField.setText(String.format("#%s",hexValue));

		// showColor runs on every change, so this check keeps one watcher on the field instead of
		// stacking a new one each time.
		if(hexField != watchedHexField){
			watchedHexField = hexField;
		hexField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable editable) {

				String input = editable.toString();
				int inputLength = input.length();

				// Caps the field at 7 characters with a leading # and at 6 without: reaching 8, or
				// 7 without #, deletes the last character again.
				if(input.startsWith("#")){
					if(inputLength  >= 8){
						// Delete the last character
						editable.delete(inputLength-1,inputLength);
					}
				}else{
					if(inputLength >= 7){
						editable.delete(inputLength-1,inputLength);
					}
				}

			}
		});
		}

	}

	@Override
	public void onColorChanged(int color) {

		showColor(color);

		String hexValue = Integer.toHexString(color);
		hexValue = hexValue.substring(2);

		// Saves #rrggbb, the same form that the hex field shows.
		saveStringPreference(String.format("#%s",hexValue));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		//  If user presses the "Up" Key
		if(item.getItemId()==android.R.id.home){
			FragmentManager fm = getActivity().getFragmentManager();
			// Pops this detail off the back stack; when there is nothing to pop, the Activity's
			// back handling runs instead.
			boolean handled =  fm.popBackStackImmediate();
			if(handled == false){
				getActivity().onBackPressed();
			}
			return true;
		}
		return  super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the picker's current colour under the argument's key, so onActivityCreated
		// restores it after recreation.
		outState.putInt("INITIAL_COLOR",colorPicker.getColor());
	}
}
