/*
 * Shows a list of labelled options passed in the fragment arguments, highlights the row whose key
 * matches the current value, and on a tap stores that row's key through saveStringPreference and
 * leaves the screen. onCreateView runs readArguments, which reads the current value and builds
 * optionMap, before initViews, which needs both the options array and the map to build the adapter
 * and compute selectedIndex. The options array follows the same order as the map's keys, so a row
 * position is also a key position.
 */
package com.brinetia.mobileclient.ui.appconfig.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.appconfig.models.DropdownOption;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;

import util.StringUtils;

public class ConfigDropdownFragment extends PreferenceDetailFragment implements AdapterView.OnItemClickListener {

	/**
	 * Highlights the row of the currently selected option.
	 */
	class DropdownAdapter<T> extends ArrayAdapter<T> {
		public DropdownAdapter(Context context, int resource,T[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Rows are recycled through convertView, so both branches set a background; without
			// the transparent branch a reused row would keep the gray of an earlier selection.
			if( position == selectedIndex) {
				view.setBackgroundColor(Color.LTGRAY);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}
	}

	/**
	 * A single placeholder row, shown when no arguments arrive; loadOptions replaces it with the
	 * labels.
	 */
	java.lang.Object[] options = {"No Options Specified"};
	private String currentValue = null;
	private LinkedHashMap<String,String> optionMap = null;
	private ListView listView = null;
	/**
	 * -1 means no row matches, so getView highlights nothing.
	 */
	private int selectedIndex = -1;

	/**
	 * Loads the contents into the drop down options of the drop
	 * down menu list. If no options are present, then a default value
	 * is displayed.
	 */
	@SuppressWarnings("unchecked")
	private void loadOptions(){
		Bundle args = getArguments();
		if(args != null){
			ArrayList<DropdownOption> values = (ArrayList<DropdownOption>)args.getSerializable("OPTIONS_TO_DISPLAY");
			// Keys are option values and entries are labels; LinkedHashMap keeps insertion order,
			// so labels come out in argument order. A repeated value overwrites the earlier label
			// but keeps its first position, giving one row per distinct value.
			optionMap = new LinkedHashMap<String,String>();
			for(DropdownOption option : values){
				optionMap.put(option.value, option.label);
			}
			if(optionMap != null){
				options = optionMap.values().toArray();
			}
		}
	}

	/**
	 * Saves the key of the selected option to the preference and
	 * returns to the previous screen.
	 *
	 * @param listView
	 * @param view
	 * @param position
	 * @param id
	 */
	private void selectOption(ListView listView, View view, int position,long id){
		// Maps the tapped label back to its key by scanning in order; if two keys share a label,
		// the first one is saved. Example: options (a, Red), (b, Blue), tapping row 1 "Blue" saves
		// b.
		for(String key: optionMap.keySet()){
			if(optionMap.get(key).equals(listView.getItemAtPosition(position))){
				saveStringPreference(key);
				break;
			}
		}
		// popBackStackImmediate returns false when the back stack is empty, and then the
		// activity's back handling closes the screen instead.
		if(! getActivity().getFragmentManager().popBackStackImmediate()){
			getActivity().onBackPressed();
		}
	}

	/**
	 * Finds the position of the current value among the displayed options.
	 */
	private void findSelectedIndex(){
		// currentValue is compared against keys, not labels. Empty leaves selectedIndex at -1.
		if(StringUtils.isEmpty(currentValue))
			return;
		String [] displayValues;
		Collection<String> values = optionMap.keySet();
		if(values.contains(currentValue)){
			displayValues = new String[values.size()];
			values.toArray(displayValues);
			// The key array is in the same order as the options array, so i is the row position.
			// Example: keys a, b, c with currentValue c gives selectedIndex 2.
			for(int i=0;i<values.size();i++){
				if(displayValues[i].equals(currentValue)){
					selectedIndex = i;
					return;
				}
			}
		}
	}


	@Override
	protected void initViews(View rootView) {
		super.initViews(rootView);
		listView = (ListView)rootView.findViewById(android.R.id.list);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(this);
		DropdownAdapter<java.lang.Object> adapter = new DropdownAdapter<java.lang.Object>(getActivity(),android.R.layout.simple_list_item_1,options);
		listView.setAdapter(adapter);
		// Runs after the adapter is set but before the list draws; getView reads selectedIndex
		// when rows are built, so the highlight matches.
		findSelectedIndex();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		// Posted to the view's queue so the scroll runs after the current setup has finished
		// rather than on a list not yet laid out.
		listView.post(new Runnable() {
			public void run() {
				listView.smoothScrollToPosition(selectedIndex);
			}
		});
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		// Defaults to empty, which findSelectedIndex treats as no selection.
		currentValue = getArguments().getString("CURRENT_VALUE", "");
		loadOptions();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		readArguments();
		View rootView = inflater.inflate(R.layout.appconfig_dropdown_detail_layout, container,false);
		initViews(rootView);
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,long id) {
		selectOption((ListView)listView, view, position, id);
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
