/*
 * Shows a parsed platform tree in an expandable list as a single group, the root, whose rows are
 * the root's direct children, and makes the check boxes act as one single choice. Each box carries
 * a tag naming its position. The shared listener uses that tag to uncheck the other visible boxes
 * through the list view given by setListView, and to record the choice in the Platform flags so
 * that redrawn rows restore it. A name given to setPendingSelection is checked when a newly
 * inflated row showing that name is drawn.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;

public class PlatformAdapter extends BaseExpandableListAdapter {
		
	/**
	 * Root of the tree; when null, the list has no groups.
	 */
	private Platform platforms;
	private LayoutInflater inflater;
	private ExpandableListView listView = null;
	/**
	 * Name to check on the first newly inflated row that shows it; it is emptied once used.
	 */
	private String pendingSelection = "";
	
	public PlatformAdapter(Context context, Platform platforms) {
        Log.d("PlatformAdapter", "PlatformAdapter: is called");
		this.platforms = platforms;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		if (platforms != null && groupPosition == 0) {
			Platform[] children = platforms.getChildren();
			if (childPosition < children.length) {
				return children[childPosition];
			}
		}
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// A group's id is its position times 1024 and a child adds its own position, so group 0,
		// child 5 gets 5. Ids stay distinct while a group has fewer than 1024 children.
		return groupPosition * 1024 + childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		View row = convertView;
		boolean newRow = false;
		if (row == null) {
			row = inflater.inflate(R.layout.child_row, parent, false);
			newRow = true;
		}
		Platform child = (Platform) getChild(groupPosition, childPosition);
		TextView txName = (TextView) row.findViewById(R.id.platformId);
		if (txName != null) {
			txName.setText(child.getName());
		}
		TextView txDesc = (TextView) row.findViewById(R.id.platformDesc);
		if (txDesc != null) {
			txDesc.setText(child.getDescription());
		}
		CheckBox ck = (CheckBox) row.findViewById(R.id.check1);
		if (ck != null) {
			// The tag is set first: a recycled row's listener must see the platform it now shows.
			ck.setTag(""+groupPosition+":"+childPosition);
			// A recycled row already has the listener, so this call can fire it with the state of
			// the platform the row now shows.
			ck.setChecked(child.isChecked());
			if (newRow) {
				// The listener is attached before the pending check below, so checking the box
				// fires it and clears every other platform.
				ck.setOnCheckedChangeListener(checkListener);
				// Only rows inflated in this call test the pending name; a recycled row that shows
				// it is not checked.
				if (pendingSelection != null && pendingSelection.length() > 0) {
					if (pendingSelection.equals(child.getName())) {
						ck.setChecked(true);
						child.setChecked(true);
						pendingSelection = "";
					}
				}				
			}
		}

		return row;
		
	}

	/**
	 * Walks only the rows the list view holds right now and takes the check box at child index 2
	 * of each. Unchecking a box fires the listener, which clears that row's platform.
	 */
	private void uncheckOthers(String except) {
		if (listView != null) {
			int count = listView.getChildCount();
			for (int c = 0; c < count; ++c) {
		    	ViewGroup row = (ViewGroup) listView.getChildAt(c);
		    	// Rows with fewer than three child views, or with no check box at that index, are
		    	// skipped.
		    	if (row.getChildCount() > 2) {
		    		View cv = row.getChildAt(2);
		    		if (cv instanceof CheckBox) {
		    			CheckBox ck = (CheckBox) cv;
		    			String tag = (String) ck.getTag();
		    			if (tag != null) {
		    				if (!tag.equals(except)) {
		    					ck.setChecked(false);
		    				}
		    			}
		    		}
		    	}
			}			
		}
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		if (platforms != null && groupPosition == 0) {
			Platform[] children = platforms.getChildren();
			if (children != null) {
				return children.length;
			}
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		if (groupPosition == 0) {
			return platforms;
		}
		return null;
	}

	@Override
	public int getGroupCount() {
		return platforms != null ? 1 : 0;		
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition * 1024;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		
		View row = convertView;
		boolean isNew = false;
		if (row == null) {
			// The group row uses the child row layout, so both kinds of row carry a check box with
			// the same id.
			row = inflater.inflate(R.layout.child_row, parent, false);
			isNew = true;
		}
		Platform group = (Platform) getGroup(groupPosition);
		TextView txName = (TextView) row.findViewById(R.id.platformId);
		TextView txDesc = (TextView) row.findViewById(R.id.platformDesc);
		CheckBox ck = (CheckBox) row.findViewById(R.id.check1);
		if (group != null) {
			if (txName != null) {
				txName.setText(group.getName());
			}
			if (txDesc != null) {
				txDesc.setText(group.getDescription());
			}
			if (ck != null) {
				ck.setTag(String.valueOf(groupPosition));
				ck.setChecked(group.isChecked());
				if (isNew) {
					if (listView != null) {
						try {
							// A newly inflated group row expands its group so the children show
							// without a tap. Any failure is only printed.
							listView.expandGroup(groupPosition);
						} catch (Exception xp){
							System.out.println(xp.getMessage());
						}
					}
					ck.setOnCheckedChangeListener(checkListener);
					if (pendingSelection != null && pendingSelection.length() > 0) {
						if (pendingSelection.equals(group.getName())) {
							ck.setChecked(true);
							group.setChecked(true);
							pendingSelection = "";
						}
					} 
				}
			}
		}

		return row;		
	}
	
    // Keeps a single check box checked: checking one unchecks all the others. The platforms
    // follow their boxes, so a row drawn again shows the same state.
    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        	// Unchecking a box clears only its own platform. Checking one first unchecks the other
        	// visible boxes; setChecked then clears the platforms whose rows are off screen.
        	if (isChecked) {
        		try {
        			final String tag = (String) buttonView.getTag();
        			uncheckOthers(tag);        			
        		} catch (Exception xp) {
        		}
        	}
        	setChecked((String) buttonView.getTag(), isChecked);
        }
    };

	// Marks the platform of the check box with this tag ("0" the group, "0:2" its third child).
	// Checking one clears the others, also those whose rows are not on screen.
	private void setChecked(String tag, boolean checked) {
		// Clears the root and each child before marking one, so at most one platform stays
		// checked.
		if (checked) {
			platforms.setChecked(false);
			for (int c = 0; c < getChildrenCount(0); ++c) {
				((Platform) getChild(0, c)).setChecked(false);
			}
		}
		String[] parts = tag.split(":");
		// The group part of the tag is not read, so every child tag maps to group 0.
		Platform platform = (Platform) (parts.length > 1 ? getChild(0, Integer.parseInt(parts[1])) : getGroup(0));
		platform.setChecked(checked);
	}

	@Override
	public boolean hasStableIds() {
		// Ids are computed from positions alone, as getGroupId and getChildId show.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

    @Override
	public void onGroupCollapsed(int groupPosition) {
	}

	@Override
	public void onGroupExpanded(int groupPosition) {		
	}
	
	public void setListView(ExpandableListView listView) {
		this.listView = listView;
	}

	public void setPendingSelection(String text) {
		this.pendingSelection = text;
	}	
}
