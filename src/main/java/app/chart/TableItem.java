/*
 * Models a list-box table: the id and column definitions taken from the ListBox, selection and
 * notification flags, header and cell lists, colors, and a min/max pair. Colors are kept both as
 * parsed ints and as the text they came from. Rows are derived lazily from the ListData: setData
 * swaps the source and empties the cached rows, and getRows rebuilds them on its next call. The
 * text-color and background-color setters reuse the inherited title and subtitle fields to keep
 * their color names.
 */
package app.chart;

import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.controls.ListBox;
import app.flow.FormatTypeMapper;
import app.flow.FormulaField;
import app.image.ImageResolver;
import app.listdata.DataRow;
import app.listdata.ListData;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.view.FormTableAdapter;

public class TableItem extends ControlModel {
    private ListData data = null;
    private List<List<String>> rows = null;

    /**
     * Per-cell flags fixed at construction, plus an owner mapper that can be attached later.
     */
    public class Cell {
        boolean visible, enabled, locked;
        FormatTypeMapper owner = null;

        public Cell(boolean visible, boolean enabled, boolean locked) {
            this.visible = visible;
            this.enabled = enabled;
            this.locked = locked;
        }

        public FormatTypeMapper getOwner() {
            return owner;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isLocked() {
            return locked;
        }

        public void setOwner(FormatTypeMapper owner) {
            this.owner = owner;
        }
    }

    public List<LinearLayout.LayoutParams> columnParams = new ArrayList<>();
    public FormTableAdapter<View> adapter;
    public int selectedRow = -1;

    public String emptyText = "";
    public ArrayList<String> headers = new ArrayList<String>();
    public ArrayList<Cell> cells = new ArrayList<Cell>();

    public boolean showHeaders = false;
    public boolean editable = false;
    public boolean sortable = false;
    public boolean alternating = false;

    /**
     * Parsed ARGB colors. Each setter below passes ColorUtils.parseColor a fallback, which for
     * most setters equals the initial value here.
     */
    private int textColor = 0xFF000000;
    private int backgroundColor = 0xFFFFFFFF;
    public String selectedTextColorName = "default";
    private int selectedTextColor = 0xFF000000;
    public String selectedBackgroundColorName = "default";
    private int selectedBackgroundColor = 0xFFFFFFFF;
    public String highlightColorName = "default";
    private int highlightColor = 0xFF0000FF;
    public String highlightTextColorName = "default";
    private int highlightTextColor = 0xFFFFFFFF;

    /**
     * maxValue starts as the same Double object as minValue, so both read -1.0 until a setter
     * replaces one.
     */
    private Double minValue = -1.0;
    private Double maxValue = minValue;

    // Selection and events of the list box, and its column definitions
    public String controlName = "";
    public int selectedIndex = -1;
    public String selectedKey = "";
    public String selectedValue = "";
    public boolean notifySelectionChanged = false;
    public boolean notifyActUpon = false;
    public boolean notifyCellEdited = false;
    public ArrayList<FormulaField> columnTypes;

    /**
     * The default font percentage is fixed at 14 here. columnTypes is the ListBox's own columns
     * list by reference, not a copy, so changes to either are seen by both.
     */
    public TableItem(ListBox chart, int index, ImageResolver<Typeface> typefaceCache) {
        super(chart, index, typefaceCache, 14.0f);
        controlName = chart.id;
        columnTypes = chart.columns;

    }

    public int getHighlightTextColor() {
        return highlightTextColor;
    }

    public void setTextColor(String value) {
        // The raw name goes into the inherited title field, with null stored as an empty string,
        // while the parse still receives the original value.
        this.title = value == null ? "" : value;
        textColor = ColorUtils.parseColor(value, 0xFF000000);
    }

    public void setBackgroundColor(String value) {
        // Same pattern as setTextColor, but the name is kept in the inherited subtitle field.
        this.subtitle = value == null ? "" : value;
        backgroundColor = ColorUtils.parseColor(value, 0xFFFFFFFF);
    }

    public void setSelectedTextColor(String value) {
        this.selectedTextColorName = value == null ? "" : value;
        selectedTextColor = ColorUtils.parseColor(value, 0xFF000000);
    }

    public void setSelectedBackgroundColor(String value) {
        this.selectedBackgroundColorName = value == null ? "" : value;
        selectedBackgroundColor = ColorUtils.parseColor(value, 0xFFFFFFFF);
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setHighlightColor(String value) {
        this.highlightColorName = value == null ? "" : value;
        highlightColor = ColorUtils.parseColor(value, 0xFF0000FF);
    }

    public void setHighlightTextColor(String value) {
        this.highlightTextColorName = value == null ? "" : value;
        // The fallback is whatever backgroundColor holds at call time. So an unparseable highlight
        // text color yields the background color, and it depends on whether setBackgroundColor ran
        // first.
        highlightTextColor = ColorUtils.parseColor(value, backgroundColor);
    }

    public int getTextColor() {
        return textColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getSelectedTextColor() {
        return selectedTextColor;
    }

    public int getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    public Double getMinValue() {
        return minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    /**
     * Clears the cached list in place rather than dropping it, so the next getRows call rebuilds
     * from the new data. Any list returned earlier by getRows is emptied as well.
     */
    public void setData(ListData data) {
        this.data = data;
        if (this.rows != null) {
            this.rows.clear();
        }
    }

    /**
     * Rebuilds only when the cache is null or empty. Each row is the item's label followed by its
     * values; for example, label A with values 1 and 2 gives [A, 1, 2]. With no data and no cache
     * it returns null. Data with zero items leaves an empty cache, so each later call rebuilds
     * again.
     */
    public List<List<String>> getRows() {
        int i = 0;
        int j = 0;
        DataRow row = null;
        List<String> parts = null;

        if (rows == null || rows.isEmpty()) {
            if (data != null) {
                rows = new ArrayList<>();
                i = data.getItemCount(0);
                for (j = 0; j < i; j++) {
                    parts = new ArrayList<>();
                    row = data.getItem(j, 0);
                    parts.add(0, row.getLabel());
                    if (row.getValues().length > 0) {
                        parts.addAll(Arrays.asList(row.getValues()));
                    }
                    rows.add(j, parts);
                }
            }
        }
        return rows;
    }

    public int getHighlightColor() {
        return highlightColor;
    }
}
