package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import app.flow.AlignmentNames;

import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter that shows each item's text and filters by prefix. The unfiltered list is snapshotted on
 * the first filter pass and every later filter runs against that snapshot.
 */
public class FilterableListAdapter<T> extends BaseAdapter implements Filterable {

	// Members.
	private Context context;    
	private int dropDownResource;
	private LayoutInflater inflater;
	private ItemFilter itemFilter;
	private final Object lock = new Object();
	private ArrayList<T> originalItems;
	private List<T> items;
	private int textViewId = 0;
	private int viewResource;
	
	private boolean dirty = true;

	public String textColor = "";
	public String backgroundColor = "";
	public String gravity = ""; 
	
	public TextStyle textStyle;
	

	// Fill view with appropriate resource passed
	// into the adapter constructor.
	private View createViewFromResource(int position, View convertView,
			ViewGroup parent, int resource) {

		// Declare variables.
		View view = convertView;
		TextView text;

		// Section view's visual layout.
		if (convertView == null) {
			// No view; let's make one!
			view = inflater.inflate(resource, parent, false);
			// Styling happens only when a view is inflated here; a recycled convertView keeps the
			// style it was given at inflation.
			TextView firstText;
			if (textViewId == 0) {
				firstText = (TextView)view;
			} else {
				firstText = (TextView)view.findViewById(textViewId);
			}
			// textStyle must already be set through setStyle, since applyStyle reads it without a
			// null check.
			applyStyle(firstText);
		}

		// The only constructor passes 0, so the inflated root itself must be the TextView.
		try {
			if (textViewId == 0) {
				// View class identifies the textual label.
				text = (TextView)view;
			} else {
				// ViewGroup class identifies the textual label.
				text = (TextView)view.findViewById(textViewId);
			}

		} catch (ClassCastException e) {
			// Possible misconfiguration of the view.
			ServiceRegistry.logger.logError(1, "You must supply a resource ID for a TextView", e);
			throw new IllegalStateException("ArrayAdapter requires the resource ID to be a TextView", e);
		}

		// Populate the view with text or custom-defined toString method to 
		// present each item separately in the list.
		T item = getItem(position);
		// CharSequence items keep their spans, such as the underline from TextStyle.underline;
		// other items show toString().
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else {
			text.setText(item.toString());
		}

		// The tint goes on the parent's background, not the row's, and is reapplied on every call.
		tintBackground(parent);
		
		return view;
	}

	/**
	 * An empty text color falls back to black and is written back to the field. A parsed color of
	 * 0 leaves the TextView's own color. Only alignments 0, 2 and 1 map to left, center and right;
	 * any other value leaves gravity unchanged.
	 */
	private void applyStyle(TextView text) {
		// Set font color.
		if (StringUtils.isEmpty(textColor)) {
			textColor = "#000000";
		}
		int intColor = ColorUtils.parseColor(textColor, 0);
		if (intColor != 0)
		{
			text.setTextColor(intColor);
		}

		// Add underline.
		if (textStyle.isUnderlined())
		{
			text.setPaintFlags(text.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}

		// Size the font.
		text.setTextSize(textStyle.getSizeUnit(), textStyle.getSize());

		// Set the font style.
		text.setTypeface(textStyle.getTypeface());
		
		// Align the text.
		if (StringUtils.isEmpty(gravity) == false)
		{
			if(gravity.toLowerCase(Locale.US).equals(AlignmentNames.alignments[0]))
			{
				text.setGravity(Gravity.LEFT);
			}else if(gravity.toLowerCase(Locale.US).equals(AlignmentNames.alignments[2]))
			{
				text.setGravity(Gravity.CENTER);
			}else if(gravity.toLowerCase(Locale.US).equals(AlignmentNames.alignments[1])) 
			{
				text.setGravity(Gravity.RIGHT);
			}
		}
	}

	// Shared constructor setup.
	private void init(Context context, int resource, int textViewResourceId, List<T> objects) {
		this.context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dropDownResource = resource;
		this.viewResource = resource;
		items = objects;
		textViewId = textViewResourceId;
	}

	/**
	 * Multiplies the background with light gray when backgroundColor is empty or fails to parse. A
	 * view with no background is left alone.
	 */
	private void tintBackground(View view)
	{
		int intColor = Color.LTGRAY;
		if (StringUtils.isEmpty(backgroundColor) == false)
		{
			intColor = ColorUtils.parseColor(backgroundColor, Color.LTGRAY);
		}
	    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(intColor, PorterDuff.Mode.MULTIPLY);
	    Drawable background = view.getBackground();
	    if (background != null) {
	    	background.setColorFilter(porterDuffColorFilter);
	    }
	}
	
	// Constructor.
	public FilterableListAdapter(Context context, int resource, List<T> objects) {
		init(context, resource, 0, objects);
	}

	// Get available item count.
	@Override
	public int getCount() {
		return items.size();
	}

	// Return the drop-down view for the item at the specified position.
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, dropDownResource);
	}

	// Get filter class to programmatically set filtering characteristics.
	@Override
	public Filter getFilter() {
		if (itemFilter == null) {
			itemFilter = new ItemFilter();
		}
		return itemFilter;
	}

	// Get item at specified position to become the basis for the displayed 
	// view.
	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	// The item id is the item's position.
	@Override
	public long getItemId(int position) {
		// Ids are positions, so they shift when a filter changes the list.
		return position;
	}

	// Build the view for the item at the specified position.
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, viewResource);
	}


	/*****************************/
	/** Possible Public Methods **/
	/*****************************/
	
	public void setStyle(TextStyle textStyle, String textColor, String backgroundColor, String gravity)
	{
		this.textStyle = textStyle;
		this.textColor = textColor;
		this.backgroundColor = backgroundColor;
		this.gravity = gravity;
		this.notifyDataSetChanged();
	}
	
	public void setDropDownResource(int resource) {
		dropDownResource = resource;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		dirty = true;
	}

	// ItemFilter class.
	private class ItemFilter extends Filter {

		// Specify filter behavior for data set.
		@Override
		protected Filter.FilterResults performFiltering(CharSequence filter) {

			// Object declarations.
			Filter.FilterResults results = new Filter.FilterResults();

			// Collecting original list.
			if (originalItems == null) {
				// The snapshot is taken from items as it is at the first filter. Changes made to
				// the caller's list after that are not seen by later filters.
				synchronized (lock) {
					originalItems = new ArrayList<T>(items);
				}
			}

			// A null or empty filter restores a copy of every original item.
			if (filter == null || filter.length() == 0) {
				synchronized (lock) {
					ArrayList<T> list = new ArrayList<T>(originalItems);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// Both sides are lowercased with Locale.US. Example: "new york" matches "yo"
				// through the word "york", but it does not match "ew".
				String filterString = filter.toString().toLowerCase(Locale.US);
				ArrayList<T> values = originalItems;
				int count = values.size();

				ArrayList<T> newValues = new ArrayList<T>(count);

				for (int i = 0; i < count; i++) {

					T value = values.get(i);
					String valueString = value.toString().toLowerCase(Locale.US);

					// First match against the whole, non-splitted value
					if (valueString.startsWith(filterString)) {
						newValues.add(value);
					} else {
						// Runs of spaces give empty words. Those match only an empty filter, which
						// never reaches this branch.
						final String[] words = valueString.split(" ");
						final int wordCount = words.length;

						// Start at index 0, in case valueString starts with
						// space(s)
						for (int k = 0; k < wordCount; k++) {
							if (words[k].startsWith(filterString)) {
								newValues.add(value);
								break;
							}
						}
					}
				}

				results.values = newValues;
				results.count = newValues.size();
			}
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Filter list.
			items = (List<T>)results.values;

			// Notify if any changes to the list.
			if (results.count > 0) {
				// An empty result invalidates the data set instead of reporting a change.
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
