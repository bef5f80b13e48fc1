/*
 * Models a drop-down list: selection state, a filterable adapter, and the list data that toList
 * flattens into strings.
 */
package app.chart;

import android.graphics.Typeface;

import java.util.ArrayList;

import app.controls.DropDownListControl;
import app.image.ImageResolver;
import app.listdata.ListData;
import com.brinetia.mobileclient.ui.FilterableListAdapter;

public class ListItem extends ControlModel {

    public boolean selectable = true;
    public int selectedIndex = 0;
    public String selectedValue = "";
    public FilterableListAdapter<String> adapter;
    public ListData data = null;

    public ListItem(DropDownListControl owner, int index, ImageResolver<Typeface> typefaceCache, float defaultFontPercentage) {
        super(owner, index, typefaceCache, defaultFontPercentage);

    }

    /**
     * Builds a new list on each call from the first value of each item, with items counted and
     * fetched with argument 0. With no data it returns an empty list, never null. For example,
     * data with three items gives three strings in item order.
     */
    public ArrayList<String> toList() {
        int count;

        ArrayList<String> value = new ArrayList<String>();
        if (data != null) {
            count = data.getItemCount(0);
            for (int i = 0; i < count; i++) {
                value.add(data.getItem(i, 0).getValue(0));
            }
        }
        return value;
    }
}
