/*
 * Lists the font names from the font catalog map, highlights the one equal to the current value,
 * and on a tap saves the tapped name and leaves the screen. onCreateView fills the static options
 * map before readArguments and initViews, because initViews builds the adapter and selectedIndex
 * from its values. The map's values() order fixes both the row order and the order of the index
 * search, so the two agree.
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

import java.util.Collection;
import java.util.Map;

import util.StringUtils;

public class ConfigFontSelectorFragment extends PreferenceDetailFragment implements AdapterView.OnItemClickListener{

	/**
	 * Highlights the row of the currently selected font.
	 */
	class FontAdapter<T> extends ArrayAdapter<T> {
		public FontAdapter(Context context, int resource,T[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			// Recycled rows get an explicit background in both branches so a reused row does not
			// keep an old highlight.
			if( position == selectedIndex) {
				view.setBackgroundColor(Color.LTGRAY);
			} else {
				view.setBackgroundColor(Color.TRANSPARENT);
			}
			return view;
		}
	}

	private String currentValue = null;
	private ListView listView = null;
	private int selectedIndex = -1;
	/**
	 * Static, so it is shared by every instance and refilled from the catalog each time a view is
	 * created.
	 */
	private static Map<String,String> options;

	/**
	 * Finds the position of the current value among the displayed fonts.
	 */
	private void findSelectedIndex(){
		if(StringUtils.isEmpty(currentValue))
			return;
		String [] displayValues;
		// Matches against map values, the same strings shown as rows, so the loop index is the row
		// position; for example, values Serif, Mono with currentValue Mono gives 1.
		Collection<String> values = options.values();
		if(values.contains(currentValue)){
			displayValues = new String[values.size()];
			values.toArray(displayValues);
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
		listView = (ListView)rootView.findViewById(R.id.value_list);
		listView.setDividerHeight(0);
		// Row order is the values() iteration order, the same order findSelectedIndex walks.
		FontAdapter<Object> adapter = new FontAdapter<Object>(getActivity(),android.R.layout.simple_list_item_1,options.values().toArray());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		findSelectedIndex();
		listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
	}

	@Override
	protected void readArguments() {
		super.readArguments();
		currentValue = getArguments().getString("CURRENT_VALUE", "");;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Enables the home item handled in onOptionsItemSelected.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.appconfig_fontselector_detail_layout, container, false);
        // Must run before initViews, which reads options.
        options =fonts.FontCatalog.getFontMap();
		readArguments();
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,long id) {
		// Saves the displayed string itself, not a map key, which is what findSelectedIndex
		// compares against next time.
		String value = (String) listView.getItemAtPosition(position);
		saveStringPreference(value);
		if(! getActivity().getFragmentManager().popBackStackImmediate()){
			getActivity().onBackPressed();
		}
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
