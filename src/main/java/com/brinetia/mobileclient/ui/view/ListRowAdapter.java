/*
 * Feeds a ListView from views already built and stored in settings.children: positions listed in
 * settings.headerIndexes are group header labels, and every other position is a data row. getView
 * restyles the stored view for a position instead of inflating a new one. A parallel vector of
 * strings holds one value per data row, so data indexes skip headers; toDataPosition,
 * countRowsBefore and getSelectedValues translate between the two numberings. The property setters
 * and applyTheme write colors, fonts, selection and action text into the shared GridItem settings,
 * which getView reads on the next redraw. A prefix filter replaces the item list after matching on
 * a worker thread.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import app.chart.GridItem;
import app.controls.FCListView;
import flow.UserAction;
import app.flow.AlignmentNames;
import formula.Value;
import util.StringUtils;

/**
 * Base Adapter for a ListView
 */

public class ListRowAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * Current item list. RowFilter.publishResults replaces it with each filter result, and the
     * first filter pass copies it into originalItems.
     */
    private List<T> items;
    /**
     * Guards copying into and out of originalItems, since performFiltering runs on a worker
     * thread.
     */
    private final Object lock = new Object();
    /**
     * Unfiltered snapshot taken on the first filter pass and matched against on every later pass;
     * it is set only while null, so later changes to items do not reach it.
     */
    private ArrayList<T> originalItems;
    private boolean dirty = true;
    public boolean allowSelection = false;
    private ListRowView recycledRow;
    private GridLabelView currentHeader;
    private RowFilter filter;
    public GridItem settings;
    public boolean showHeaders = false;
    private Vector<String> selectedValues;
    private Context context;
    /**
     * One string value per data row, indexed by data position with headers skipped. It is filled
     * through insertValue and read by getValue, getSelectedValues and the SelectedValue lookup.
     */
    private Vector<String> values = new Vector<>();
    /**
     * Holds the border stroke color passed to setStrokeColor and painted by applyBorder, not a row
     * index.
     */
    private int selectedIndex = -1;
    /**
     * Border width in dp for the stroke; applyBorder also uses it in raw pixels as the layout
     * padding, with a floor of 2.
     */
    private int borderWidth = 1;

    public ListRowAdapter(Context context, GridItem settings) {
        this.settings = settings;
        this.context = context;
    }

    // Caps the transparency value at 50.
    private int limitTransparency(int input) {
        // Used only for the group header background, in applyTheme and applyStringProperty; for
        // example, a transparency of 80 becomes 50 before ColorUtils.toAlpha.
        if (input > 50)
            return 50;
        else
            return input;
    }

    /**
     * Called when the selection moves. If both positions are in range and the new one is a data
     * row, the previous row's action button is hidden. A position out of range, such as -1 when
     * nothing was selected before, makes it do nothing.
     */
    private void refreshRow(int previous, int next) {
        if (next >= 0 && next < settings.children.size()) {
            if (previous >= 0 && previous < settings.children.size()) {
                if (getItemViewType(next) == 0) {
                    ListRowView row = (ListRowView) settings.children.get(previous);
                    if (row != null)
                        row.hideActionButton();
                }
            }
        }
    }

    private void applyActionBackgroundColor(String value) {
        // Opaque red is used when value cannot be parsed as a color.
        int fallback = 0xFFFF0000;
        int c = ColorUtils.parseColor(value, fallback);
        try {
            // An unchanged color returns early, so the rows are not touched again.
            if (settings.actionBackgroundColor == c) return;
            settings.actionBackgroundColor = c;
            int max = settings.children.size();
            // Only data rows (type 0) carry an action button, so header labels are skipped. Any
            // exception is printed and ends the loop, which leaves the later rows with the old
            // color.
            for (int i = 0; i < max; i++) {
                int type = getItemViewType(i);
                if (type == 0) {
                    ListRowView row = (ListRowView) settings.children.get(i);
                    row.setActionButtonBackgroundColor(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void applyActionForegroundColor(String value) {
        // Opaque white is the fallback for unparsable text; the rest mirrors
        // applyActionBackgroundColor.
        int fallback = 0xFFFFFFFF;
        int c = ColorUtils.parseColor(value, fallback);
        try {
            if (settings.actionForegroundColor == c) return;
            settings.actionForegroundColor = c;
            int max = settings.children.size();
            for (int i = 0; i < max; i++) {
                int type = getItemViewType(i);
                if (type == 0) {
                    ListRowView row = (ListRowView) settings.children.get(i);
                    row.setActionButtonForegroundColor(c);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a data-row index (headers excluded) into an adapter position by counting the headers
     * passed before that row is reached. With headers at 0 and 3 and rows at 1, 2 and 4, row 2
     * matches realRows 2 at i 3 after two headers and returns 4; row 0 returns 1. An index past
     * the last data row returns 0.
     */
    int toDataPosition(int row) {
        int headers = 0;
        int realRows = 0;
        for (int i = 0; i < getCount(); i++) {
            // The header is counted before the match test, so a header directly above the wanted
            // row still shifts the result by one.
            if (getItemViewType(i) == 1) {
                headers++;
            }
            if (row == realRows)
                return realRows + headers;
            if (getItemViewType(i) == 0) {
                realRows++;
            }
        }
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
	 */
    @Override
    public int getCount() {
        // Counts header labels and data rows together, since both live in settings.children; items
        // is not read here.
        return settings.children.size();
    }

    /* (non-Javadoc)
     * @see android.widget.Filterable#getFilter()
	 */
    @Override
    public Filter getFilter() {
        // Created on first use and reused for every later call.
        if (filter == null)
            filter = new RowFilter();

        return filter;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
	 */
    @Override
    public Object getItem(int i) {
        // Returns the stored view itself, header label or row, not its value string.
        return settings.children.get(i);
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
	 */
    @Override
    public long getItemId(int i) {
        // The position doubles as the id.
        return i;
    }

    /**
     * Type 1 is a group header at a position in settings.headerIndexes; every other position is
     * a data row.
     */
    @Override
    public int getItemViewType(int position) {
        if (settings.headerIndexes.contains(position))
            return 1;
        return 0;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int i, View view, ViewGroup viewgroup) {
        // Returns the stored child view for position i and restyles it from settings on every
        // call; the recycled view argument is ignored.
        View result;

        if (getItemViewType(i) == 1) {
            currentHeader = ((GridLabelView) settings.children.get(i));


            //Justification
            if (settings.headerJustification == 0) {
                // Codes 0, 1 and 2 mean left, right and center, as set by
                // GroupHeaderTextJustification; any other code keeps the header's earlier
                // alignment.
                currentHeader.alignment = Gravity.LEFT;
                currentHeader.setGravity(Gravity.LEFT);
            } else if (settings.headerJustification == 2) {
                currentHeader.alignment = Gravity.CENTER;
                currentHeader.setGravity(Gravity.CENTER);
            } else if (settings.headerJustification == 1) {
                currentHeader.alignment = Gravity.RIGHT;
                currentHeader.setGravity(Gravity.RIGHT);
            }

            try {
                // If a color call fails, the header falls back to a white background and black
                // text.
                currentHeader.setBackgroundColor(settings.headerBackgroundColor);
            } catch (Exception err) {
                err.printStackTrace();
                currentHeader.setBackgroundColor(Color.WHITE);
            }
            try {
                currentHeader.setTextColor(settings.headerForegroundColor);
            } catch (Exception err) {
                err.printStackTrace();
                currentHeader.setTextColor(Color.BLACK);
            }


            currentHeader.setTypeface(settings.headerFont.getTypeface());
            currentHeader.setTextSize(settings.headerFont.getSizeUnit(), settings.headerFont.getSize());

            // The text is passed through headerFont.underline only when it is non-empty.
            if (currentHeader.getText().length() > 0) {
                currentHeader.setText(settings.headerFont.underline(currentHeader.getText().toString()));
            }


            result = currentHeader;
            // Headers are made non-focusable and unclickable so they cannot be picked as rows.
            result.setFocusable(false);
            result.setFocusableInTouchMode(false);
            result.setOnClickListener(null);
            // currentHeader and recycledRow only carry the view within one call, and both are
            // cleared before returning.
            currentHeader = null;
        } else {
            recycledRow = (ListRowView) settings.children.get(i);
            // Single-select compares the adapter position with settings.selectedRow, while
            // multi-select asks the row itself whether it is selected.
            if (!settings.multiSelect) {
                // if this row happens to be selected then mark as selected
                if (settings.selectedRow == i) {
                    recycledRow.setBackgroundColor(settings.selectedRowBackgroundColor);
                    recycledRow.setForegroundColor(settings.selectedRowForegroundColor);
                } else {
                    try {
                        // Striping follows the row's own getIndex parity: even rows take
                        // rowColorPrimary and odd rows take rowColorSecondary. Both take light
                        // grey when row colors are off, for example after Enabled is set to 0.
                        if (recycledRow.getIndex() % 2 == 0) {
                            if (settings.rowColorsEnabled) {
                                recycledRow.setBackgroundColor(settings.rowColorPrimary);
                            } else {
                                recycledRow.setBackgroundColor(Color.LTGRAY);
                            }
                        } else if (settings.rowColorsEnabled) {
                            recycledRow.setBackgroundColor(settings.rowColorSecondary);
                        } else {
                            recycledRow.setBackgroundColor(Color.LTGRAY);
                        }
                        recycledRow.resetLabelColors();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            } else {
                //if a line is selected then mark as selected
                if (recycledRow.isSelected()) {
                    recycledRow.setBackgroundColor(settings.multiSelectedRowBackgroundColor);
                    recycledRow.setForegroundColor(settings.selectedRowForegroundColor);

                } else {
                    //revert back to normal color schemes
                    try {

                        if (recycledRow.getIndex() % 2 == 0) {
                            if (settings.rowColorsEnabled) {
                                recycledRow.setBackgroundColor(settings.rowColorPrimary);
                            } else {
                                // The unselected fallback in multi-select is GRAY, darker than the
                                // LTGRAY used in single-select.
                                recycledRow.setBackgroundColor(Color.GRAY);
                            }
                        } else if (settings.rowColorsEnabled) {
                            recycledRow.setBackgroundColor(settings.rowColorSecondary);
                        } else {
                            recycledRow.setBackgroundColor(Color.GRAY);
                        }
                        recycledRow.resetLabelColors();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
            result = recycledRow;
            recycledRow = null;
        }
        return result;
    }

    public String getValue(int i) {
        // i is a data index with headers excluded; Vector.elementAt throws
        // ArrayIndexOutOfBoundsException when it is outside the stored values.
        return values.elementAt(i);
    }

    public Vector<String> getSelectedValues() {
        // A new vector is built on every call, so vectors returned earlier do not change
        // afterwards.
        selectedValues = new Vector<>();
        int count = settings.children.size();
        int headers = 0;
        for (int i = 0; i < count; i++) {
            int widgetType = getItemViewType(i);
            if (widgetType == 0) {
                if (((ListRowView) settings.children.get(i)).isSelected()) {
                    // Subtracting the headers seen so far maps the position to its value index;
                    // with a header at 0, a selected row at position 2 yields values[1].
                    selectedValues.addElement(getValue(i - headers));
                }
            } else if (widgetType == 1) {
                headers++;
            }
        }
        return selectedValues;
    }

    public int getValueCount() {
        if (values != null) {
            return values.size();
        } else {
            return 0;
        }
    }

    public int countRowsBefore(int i) {
        // Starts at -1, so the result is the data index of position i when i is a row. With
        // header, row, row, i 2 gives 1; with no rows up to i, the result is -1.
        int count = -1;
        for (int x = 0; x <= i; x++) {
            if (getItemViewType(x) == 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Removes the background of the given layout.
     */
    public void clearBackground(RelativeLayout layout) {
        layout.setBackground(null);
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        dirty = true;
    }

    public void setActionButtonText(String text) {
        // Empty text, or text equal to settings.actionText, leaves the buttons as they are.
        // settings.actionText is not updated here; the ActionText branch assigns it afterwards.
        if (!StringUtils.isEmpty(text)) {
            if (settings.actionText.equals(text)) return;
            int max = settings.children.size();
            for (int i = 0; i < max; i++) {
                int type = getItemViewType(i);
                if (type == 0) {
                    ListRowView row = (ListRowView) settings.children.get(i);
                    row.setActionButtonText(text);
                }
            }
        } else {
            return;
        }
    }

    public void setStrokeColor(int index, FCListView controlView, RelativeLayout layout) {
        // The color is stored in selectedIndex, and the border is redrawn at once with it.
        selectedIndex = index;
        applyBorder(controlView, layout);
    }

    public void setBorderWidth(int width, FCListView controlView, RelativeLayout layout) {
        borderWidth = width;
        applyBorder(controlView, layout);
    }

    public void applyBorder(FCListView controlView, RelativeLayout layout) {
        // Without settings.hasBorder nothing happens, and any drawable set earlier stays on the
        // layout.
        if (settings.hasBorder) {
            int tL, tR, bR, bL;
            // Any positive corner radius on the control becomes a fixed radius of 10; zero or a
            // negative value gives a square corner.
            tL = controlView.topLeftRadius > 0 ? 10 : 0;
            tR = controlView.topRightRadius > 0 ? 10 : 0;
            bL = controlView.bottomLeftRadius > 0 ? 10 : 0;
            bR = controlView.bottomRightRadius > 0 ? 10 : 0;
            //if a corner is greater than 0 then use the radius value..otherwise set to 0

            if (2 > borderWidth) {
                // Padding is the width in raw pixels with a floor of 2, so a width of 1 pads 2 px
                // while the stroke below is dpToPx(1).
                layout.setPadding(2, 2, 2, 2);
            } else {
                layout.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
            }

            // Eight radii form an x/y pair per corner in the order top-left, top-right,
            // bottom-right, bottom-left; with no inset or inner radii the shape is a plain rounded
            // rectangle.
            RoundRectShape shape = new RoundRectShape(new float[]{tL, tL, tR, tR, bR, bR, bL, bL}, null, null);
            ShapeDrawable sd = new ShapeDrawable(shape);
            // The paint color is the value stored by setStrokeColor, and STROKE draws only the
            // outline, so the list behind it stays visible.
            sd.getPaint().setColor(selectedIndex);
            sd.getPaint().setStyle(Paint.Style.STROKE);
            //Antialiased
            sd.getPaint().setAntiAlias(true);
            //Dither
            sd.getPaint().setDither(true);
            sd.getPaint().setStrokeWidth(DensityUtil.dpToPx(borderWidth));// set the stroke width
            layout.setBackgroundDrawable(sd);
        }
    }

    //Applies the theme attributes to the settings object.
    //The settings object gets the adjusted value, incl default fall back.
    public void applyTheme(FCListView controlView, GridItem settings) {
        Value themeValue;
        // Each lookup returns null when the theme has no such name, and the matching setting then
        // keeps its current value; the selected-row backgrounds are the exception and get defaults
        // below.
        themeValue = controlView.takeValue("RowColorPrimary", AppMain.controller);
        if (themeValue != null) {
            // Row colors take their alpha from the control's transparency and fall back to white
            // when the text is not a color.
            settings.rowColorPrimary = ColorUtils.parseColorWithAlpha(themeValue.text, Color.WHITE, ColorUtils.toAlpha(controlView.transparency));
        }

        themeValue = controlView.takeValue("RowColorSecondary", AppMain.controller);
        if (themeValue != null) {
            settings.rowColorSecondary = ColorUtils.parseColorWithAlpha(themeValue.text, Color.WHITE, ColorUtils.toAlpha(controlView.transparency));
        }

        themeValue = controlView.takeValue("SelectedRowBackgroundColor", AppMain.controller);
        if (themeValue != null) {
            // One theme color feeds both selection modes with different fallbacks: light grey for
            // multi-select and blue for single-select.
            settings.multiSelectedRowBackgroundColor = ColorUtils.parseColorWithAlpha(themeValue.text, 0xFFDCDCDC, ColorUtils.toAlpha(controlView.transparency));
            settings.selectedRowBackgroundColor = ColorUtils.parseColorWithAlpha(themeValue.text, 0xFF009AE7, ColorUtils.toAlpha(controlView.transparency));
            settings.selectedRowBackgroundColorText = themeValue.text;
        } else {
            // Without a theme value, the default colors still get the control's transparency
            // applied.
            settings.selectedRowBackgroundColor = ColorUtils.applyAlpha(ColorUtils.toAlpha(controlView.transparency), 0xFF009AE7);
            settings.multiSelectedRowBackgroundColor = ColorUtils.applyAlpha(ColorUtils.toAlpha(controlView.transparency), 0xFFDCDCDC);

        }
        themeValue = controlView.takeValue("SelectedRowForegroundColor", AppMain.controller);
        if (themeValue != null) {
            // Foreground colors are parsed without alpha.
            settings.selectedRowForegroundColor = ColorUtils.parseColor(themeValue.text, Color.WHITE);
            settings.selectedRowForegroundColorText = themeValue.text;
        }
        themeValue = controlView.takeValue("ActionText", AppMain.controller);
        if (themeValue != null) {
            // Empty theme text leaves the current text as it is. Text that UserAction.unquote
            // rejects clears the value on both settings and the control.
            if (!StringUtils.isEmpty(themeValue.text)) {
                try {
                    controlView.actionText = settings.actionText = UserAction.unquote(themeValue.text);
                } catch (Exception ex) {
                    settings.actionText = "";
                    controlView.actionText = "";
                }
            }
        }
        themeValue = controlView.takeValue("PullDownText", AppMain.controller);
        if (themeValue != null) {
            if (!StringUtils.isEmpty(themeValue.text)) {
                try {
                    settings.pullDownText = UserAction.unquote(themeValue.text);
                    controlView.pullDownText = UserAction.unquote(themeValue.text);
                } catch (Exception ex) {
                    settings.pullDownText = "";
                    controlView.pullDownText = "";
                }
            }
        }
        themeValue = controlView.takeValue("ReleaseText", AppMain.controller);
        if (themeValue != null) {
            if (!StringUtils.isEmpty(themeValue.text)) {
                try {
                    settings.releaseText = UserAction.unquote(themeValue.text);
                    controlView.releaseText = UserAction.unquote(themeValue.text);
                } catch (Exception ex) {
                    settings.releaseText = "";
                    controlView.releaseText = "";
                }
            }
        }
        // The group header colors go to the adapter's own settings object.
        themeValue = controlView.takeValue("GroupHeaderBackgroundColor", AppMain.controller);
        if (null != themeValue) {
            if (!StringUtils.isEmpty(themeValue.text)) {
                // The header background alpha uses the transparency capped at 50 by
                // limitTransparency, unlike the row colors.
                int adjusted_theme = ColorUtils.parseColorWithAlpha(themeValue.text, Color.LTGRAY, ColorUtils.toAlpha(limitTransparency(controlView.transparency)));
                this.settings.headerBackgroundColor = adjusted_theme;
                this.settings.headerBackgroundColorText = themeValue.text;
            }
        }
        themeValue = controlView.takeValue("GroupHeaderForegroundColor", AppMain.controller);
        if (null != themeValue) {
            if (!StringUtils.isEmpty(themeValue.text)) {
                int adjusted_theme = ColorUtils.parseColor(themeValue.text, Color.LTGRAY);
                this.settings.headerForegroundColor = adjusted_theme;
                this.settings.headerForegroundColorText = themeValue.text;
            }
        }
    }

    /**
     * Handles a numeric property by name and returns true when it did, or false for names it does
     * not know so the caller can try elsewhere. Only exactly 1.0 counts as on for Enabled,
     * MultiSelect and RowDividers, while the font flags treat any non-zero value as on.
     */
    public boolean applyNumericProperty(RelativeLayout layout, ListView listView, String name, double number) {
        if (name.equals("Enabled")) {
            layout.setEnabled(number == 1.0);
            layout.setFocusable(number == 1.0);
            layout.setFocusableInTouchMode(number == 1.0);
            // A value other than 0 or 1, such as 0.5, disables the views yet still lets
            // descendants take focus, because only 0.0 blocks them.
            if (number == 0.0)
                layout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            else
                layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            listView.setEnabled(number == 1.0);
            listView.setFocusable(number == 1.0);
            listView.setFocusableInTouchMode(number == 1.0);
            settings.enabled = (number == 1.0);
            // Disabling also turns off row colors, so getView paints every unselected row grey.
            settings.rowColorsEnabled = (number == 1.0);
            return true;
        }
        if (name.equals("MultiSelect")) {
            if (number == 1) {
                settings.multiSelect = true;
            } else {
                // Leaving multi-select also clears the single selection index.
                settings.selectedIndex = -1;
                settings.multiSelect = false;
            }
            return true;
        }
        if (name.equals("GroupHeaderFontBold")) {
            settings.headerFont.setBold(number != 0);
            return true;
        }
        if (name.equals("GroupHeaderFontItalic")) {
            settings.headerFont.setItalic(number != 0);
            return true;
        }
        if (name.equals("GroupHeaderFontUnderline")) {
            settings.headerFont.setUnderlined(number != 0);
            return true;
        }
        if (name.equals("RowDividers")) {
            // The divider height is 2 pixels when dividers are on and 0 when they are off.
            settings.rowDividers = (number == 1.0);

            if (!settings.rowDividers)
                listView.setDividerHeight(0);
            else
                listView.setDividerHeight(2);
            return true;
        }
        return false;
    }

    /**
     * Handles a string property by name with the same true/false contract as applyNumericProperty.
     * Color texts are trimmed before parsing, and several branches call invalidateViews so that
     * getView reapplies the change.
     */
    public boolean applyStringProperty(FCListView controlView, ListView listView, String key, String name, String value) {
        if (name.equals("SelectedValue")) {
            // without a list populator key, look the value up in the list stored under the given key
            if (StringUtils.isEmpty(controlView.dataSource)) {
                List<String> values = AppMain.controller.getUserGroups(key);
                // index is the value's place in that list, or -1 when the value is missing; a
                // found index is treated as a data index and mapped to a position below.
                int index = values.indexOf(value);
                settings.value = value;
                settings.selectedIndex = index;

                if (settings.selectedIndex == -1) {
                    // With no match the selection is cleared, and the value is kept only when the
                    // list is empty.
                    settings.selectedRow = settings.selectedIndex;
                    //clear out the selected value..only if there are values in the list..
                    if (values.size() > 0) {
                        settings.value = "";
                    }
                } else {
                    // Maps the data index to its adapter position, hides the old row's action
                    // button, and then records the new position.
                    int selection = toDataPosition(settings.selectedIndex);
                    refreshRow(settings.selectedRow, selection);
                    settings.selectedRow = selection;
                    listView.requestFocusFromTouch();
                }
                // setSelection is posted so it runs after pending work on the list. It reads
                // settings.selectedRow when it runs, not when it was posted.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(settings.selectedRow);
                    }
                });

                listView.setSelected(true);
                return true;
            } else {
                //iterate thro the values to see if any of the values match the value string
                boolean found = false;
                // The first stored value equal to the text wins: its data index becomes
                // selectedIndex and its position becomes selectedRow.
                int v_count = getValueCount();
                for (int i = 0; i < v_count; i++) {
                    String s = getValue(i);
                    if (value.equals(s)) {
                        settings.selectedIndex = i;
                        //re-adjust the row so it reflects selection state

                        int rowIndex = toDataPosition(settings.selectedIndex);
                        refreshRow(settings.selectedRow, rowIndex);
                        settings.selectedRow = rowIndex;
                        settings.value = s;
                        listView.requestFocusFromTouch();
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                listView.setSelection(settings.selectedRow);
                            }
                        });
                        listView.setSelected(true);
                        found = true;
                        break;
                    }
                }
                //there was no value that matched the string..so invalidate it
                if (!found) {
                    // Both indexes become -1, so the posted setSelection receives -1 and the list
                    // is marked unselected.
                    settings.selectedIndex = -1;
                    settings.selectedRow = -1;
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.setSelection(settings.selectedRow);
                        }
                    });
                    listView.setSelected(false);
                }
                return true;
            }
        }
        if (name.equals("ActionText")) {
            // This must run before settings.actionText is assigned. setActionButtonText skips
            // text equal to settings.actionText, so the reverse order would leave the buttons
            // unchanged.
            setActionButtonText(value);
            listView.invalidateViews();
            settings.actionText = value;
            return true;
        }
        if (name.equals("ActionBackgroundColor")) {
            // applyActionBackgroundColor leaves the rows alone when the parsed color equals the
            // current one.
            applyActionBackgroundColor(value.trim());
            listView.invalidateViews();

            return true;
        }
        if (name.equals("ActionForegroundColor")) {
            applyActionForegroundColor(value.trim());
            listView.invalidateViews();
            return true;
        }
        if (name.equals("RowColorPrimary")) {
            settings.rowColorPrimary = ColorUtils.parseColorWithAlpha(value.trim(), Color.WHITE, ColorUtils.toAlpha(controlView.transparency));
            listView.invalidateViews();

            return true;
        }
        if (name.equals("RowColorSecondary")) {
            settings.rowColorSecondary = ColorUtils.parseColorWithAlpha(value.trim(), Color.WHITE, ColorUtils.toAlpha(controlView.transparency));
            listView.invalidateViews();
            return true;
        }
        if (name.equals("SelectedRowBackgroundColor")) {
            // Only the color for the current selection mode is updated, so the other mode keeps
            // its earlier color.
            if (settings.multiSelect) {
                settings.multiSelectedRowBackgroundColor = ColorUtils.parseColorWithAlpha(value.trim(), 0xFFDCDCDC, ColorUtils.toAlpha(controlView.transparency));
            } else
                settings.selectedRowBackgroundColor = ColorUtils.parseColorWithAlpha(value.trim(), 0xFF009AE7, ColorUtils.toAlpha(controlView.transparency));

            settings.selectedRowBackgroundColorText = value.trim();
            return true;
        }
        if (name.equals("SelectedRowForegroundColor")) {
            // Parsed without alpha; the fallback is black when the text is not a color.
            settings.selectedRowForegroundColor = ColorUtils.parseColor(value.trim(), Color.BLACK);
            settings.selectedRowForegroundColorText = value.trim();
            return true;
        }
        if (name.equals("PullDownText")) {
            settings.pullDownText = value;
            listView.invalidateViews();
            return true;
        }
        if (name.equals("ReleaseText")) {
            settings.releaseText = value;
            listView.invalidateViews();
            return true;
        }
        if (name.equals("GroupHeaderBackgroundColor")) {
            settings.headerBackgroundColor = ColorUtils.parseColorWithAlpha(value.trim(), Color.LTGRAY, ColorUtils.toAlpha(limitTransparency(controlView.transparency)));
            settings.headerBackgroundColorText = value.trim();
            return true;
        }

        if (name.equals("GroupHeaderForegroundColor")) {
            settings.headerForegroundColor = ColorUtils.parseColor(value.trim(), Color.LTGRAY);
            settings.headerForegroundColorText = value.trim();
            return true;
        }
        if (name.equals("GroupHeaderFontSize")) {
            // Null, empty or unparsable text sets the size to 0; for example, "12.5" gives 12.5.
            float fontSize = 0;
            if (null != value) {
                if (value.length() > 0) {
                    try {
                        fontSize = Float.parseFloat(value);
                    } catch (Exception err) {
                        fontSize = 0;
                    }
                }
            }
            settings.headerFont.setSize(fontSize);
            return true;
        }
        if (name.equals("GroupHeaderFont")) {
            settings.headerFont.setFontFamily(value);
            return true;
        }
        if (name.equals("GroupHeaderTextJustification")) {
            // The lowercased text is compared with alignment names 0, 2 and 1, giving the same
            // codes that getView maps to left, center and right. An unknown name keeps the old
            // code but still returns true.
            if (value.toLowerCase(Locale.US).equals(AlignmentNames.alignments[0])) {
                settings.headerJustification = 0;
            } else if (value.toLowerCase(Locale.US).equals(AlignmentNames.alignments[2])) {
                settings.headerJustification = 2;
            } else if (value.toLowerCase(Locale.US).equals(AlignmentNames.alignments[1])) {
                settings.headerJustification = 1;
            }
            return true;
        }
        return false;
    }

    public void insertValue(int index, String value) {
        // Vector.insertElementAt shifts later values up by one. index must lie between 0 and the
        // current size, or it throws ArrayIndexOutOfBoundsException.
        values.insertElementAt(value, index);
    }

    /**
     * Prefix filter over items; Android's Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    private class RowFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first pass snapshots items, which must be non-null at that point; later passes
            // reuse that snapshot.
            if (originalItems == null) {
                synchronized (lock) {
                    originalItems = new ArrayList<T>(items);
                }
            }

            // A null or empty prefix returns a copy of every original item.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<T> list = new ArrayList<T>(originalItems);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // Matching uses each item's toString and ignores case. An item passes if its whole
                // text or any space-separated word starts with the prefix, so "New York" passes
                // for "yo" but not for "ork".
                String prefixString = prefix.toString().toLowerCase(Locale.US);

                ArrayList<T> values = originalItems;
                int count = values.size();

                ArrayList<T> newValues = new ArrayList<T>(count);

                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    String valueText = value.toString().toLowerCase(Locale.US);

                    // First match against the whole, non-splitted value
                    if (valueText.startsWith(prefixString)) {
                        newValues.add(value);
                    } else {
                        String[] words = valueText.split(" ");
                        int wordCount = words.length;

                        // Start at index 0, in case valueText starts with space(s)
                        for (int k = 0; k < wordCount; k++) {
                            if (words[k].startsWith(prefixString)) {
                                newValues.add(value);
                                // break keeps an item from being added twice when several of its
                                // words match.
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
        protected void publishResults(CharSequence constraint, FilterResults results) {
            //noinspection unchecked
            items = (List<T>) results.values;
            // An empty result invalidates the data set rather than reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

}
