/*
 * Edits an integer preference with a seek bar whose progress runs from 0 to max minus min, so the
 * shown value is progress plus minValue. Drags by the user are snapped to the increment and shown
 * at once, and the value is saved as a string when the touch ends. readArguments must run before
 * initViews because setMax uses the bounds; the starting position is applied later in
 * onActivityCreated, from saved state when present.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

public class ConfigSliderFragment extends PreferenceDetailFragment implements SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar = null;
	private TextView valueText = null;
	private String label = null;
	private int maxValue = 100;
	private int minValue = 0;
	private int currentValue = 0;
	private int increment = 1;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(savedInstanceState != null)
			currentValue = savedInstanceState.getInt("CURRENT_VALUE",currentValue);
		// Example: min 10, max 50, current 25 gives setMax(40) and progress 15.
		seekBar.setProgress(currentValue - minValue);
		valueText.setText(String.valueOf(currentValue));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the value the bar shows, so a recreated fragment restores an unsaved drag rather
		// than the argument.
		outState.putInt("CURRENT_VALUE", seekBar.getProgress() + minValue);
	}

	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		seekBar = (SeekBar)rootView.findViewById(R.id.slider_control);
		seekBar.setOnSeekBarChangeListener(this);
		seekBar.setMax(maxValue - minValue);
		valueText = (TextView)rootView.findViewById(R.id.slider_current_value);
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		minValue = getArguments().getInt("MIN_VALUE", 0);
		maxValue = getArguments().getInt("MAX_VALUE",100);
		currentValue = getArguments().getInt("CURRENT_VALUE",0);
		increment = getArguments().getInt("INCREMENT_VALUE",1);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		readArguments();
		View rootView = inflater.inflate(R.layout.appconfig_slider_detail_layout, container, false);
		initViews(rootView);
		setHasOptionsMenu(true);
		return rootView;
	}


	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,	boolean fromUser) {
		if(fromUser){
			// if the increment value is anything but the default 1, then adjust the incremented value to be
			// in bounds of the current increment state
			progress = java.lang.Math.round((float)progress / increment)*increment;
			// Example: increment 5, min 10, raw progress 7 rounds 1.4 to 1, giving progress 5
			// shown as 15. setProgress calls this listener again with fromUser false, so this
			// branch does not run twice.
			seekBar.setProgress(progress);
			int newValue = seekBar.getProgress() + minValue;
			valueText.setText(String.valueOf(newValue));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		return;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saves the shown text, which onProgressChanged keeps equal to the snapped value.
		saveStringPreference(valueText.getText().toString());

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if(id == android.R.id.home){
			if(! getActivity().getFragmentManager().popBackStackImmediate()){
				getActivity().onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
