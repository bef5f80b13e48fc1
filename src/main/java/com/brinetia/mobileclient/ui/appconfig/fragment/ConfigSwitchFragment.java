/*
 * Shows a checkbox for a boolean preference with a caption that reads onText or offText for the
 * current state, and saves each change through saveBooleanPreference. readArguments fills the
 * state and both captions before initViews uses them.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

public class ConfigSwitchFragment extends PreferenceDetailFragment {

	private boolean switchState;
	private String onText;
	private String offText;
	private TextView stateText;
	private CheckBox checkBox;


	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		stateText = (TextView)rootView.findViewById(R.id.switch_state_text);
		stateText.setText(switchState ? onText : offText);

		checkBox = (CheckBox) rootView.findViewById(R.id.pref_switch);
		// The initial state is set before the listener is attached, so opening the screen does not
		// save anything.
		checkBox.setChecked(switchState);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				saveBooleanPreference(isChecked);
				// The caption follows the new state so text and box agree.
				stateText.setText(isChecked ? onText : offText);
			}
		});
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		Bundle extras = getArguments();
		// Without arguments the state stays false and both captions stay null.
		if( extras != null) {
			switchState = extras.getBoolean("SWITCH_STATE", false);
			onText = extras.getString("SWITCH_ON_TEXT", "");
			offText = extras.getString("SWITCH_OFF_TEXT", "");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		readArguments();
		View fragmentView = inflater.inflate(R.layout.appconfig_switch_preference_detail_layout,container, false);
		initViews(fragmentView);
		setHasOptionsMenu(true);
		return fragmentView;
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
