/*
 * Edits a string preference in a clearable text field and saves every change as it happens,
 * through the field's watcher callback. readArguments supplies the starting text before initViews
 * puts it in the field.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brinetia.mobileclient.R;

public class ConfigTextFragment extends PreferenceDetailFragment implements DSIClearableEditText.ValueChangeWatcher {

	private String currentValue = null;
	DSIClearableEditText editText = null;

	/* (non-Javadoc)
	 * @see com.brinetia.mobileclient.ui.appconfig.fragment.DSIClearableEditText.ValueChangeWatcher#onValueChanged(java.lang.String)
	 */
	@Override
	public void onValueChanged(String value) {
		// Runs on each edit and on clear, so the preference tracks the field keystroke by
		// keystroke.
		saveStringPreference(value);
	}

	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		editText = (DSIClearableEditText)rootView.findViewById(R.id.clearable_control);
		// The text is set before the watcher is registered, so filling the field with the stored
		// value does not trigger a save.
		editText.setText(currentValue);
		editText.setValueChangeWatcher(this);
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		currentValue = getArguments().getString("CURRENT_VALUE", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		readArguments();
		View rootView = inflater.inflate(R.layout.appconfig_text_preference_detail_layout, container, false);
		initViews(rootView);
		setHasOptionsMenu(true);
		return rootView;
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
