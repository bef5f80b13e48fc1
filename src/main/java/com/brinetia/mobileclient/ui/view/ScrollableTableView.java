/*
 * Builds a horizontally scrollable table: a vertical container holds a header row of TextViews,
 * separated by one-pixel black dividers, above a ListView bound to a FormTableAdapter over a
 * TableItem. populate must run first, because it creates listView, headerRow and bodyContainer,
 * which most other methods dereference, and it fills the TableItem's headers, cells and
 * columnParams through addColumns. setupAdapter then takes the TableItem from the view's tag and
 * binds it to the list. rescaleColumns can later resize the columns in proportion to the space
 * available. Header cells sit at even child indexes of headerRow, and several methods rely on that
 * layout.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;

import app.chart.TableItem;
import app.controls.ListBox;
import app.flow.ElementFlags;
import app.flow.FormulaField;
import app.language.LanguageManager;
import session.ClientSession;
import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

public class ScrollableTableView extends HorizontalScrollView {

    //GUI components
    private ListView listView = null;
    private LinearLayout headerRow = null;
    private LinearLayout bodyContainer = null;
    /**
     * Running sum of every column's limit, added to by addColumns and compared with availableWidth
     * to size the trailing filler header.
     */
    private int contentWidth = 0;
    /**
     * Set in populate from tableItem.getHeight(labelView) and used as the full table width.
     */
    private int availableWidth = 0;

    public ScrollableTableView(Context context) {
        super(context);
    }

    /**
     * Matching ignores case: "r" gives right, "c" gives centre, and any other code, including "l",
     * gives left. Every result is also vertically centred.
     */
    private int alignmentForCode(String code) {
        return code.equalsIgnoreCase("r") ? Gravity.RIGHT | Gravity.CENTER_VERTICAL :
                code.equalsIgnoreCase("c") ? Gravity.CENTER | Gravity.CENTER_VERTICAL :
                Gravity.LEFT | Gravity.CENTER_VERTICAL;
    }

    /**
     * For each column i, this fills the TableItem's headers, cells and columnParams at index i, so
     * the adapter can match row cells to header positions.
     */
    private void addColumns(ListBox listBox, TableItem tableItem) {
        LinearLayout.LayoutParams headerParams = null;
        TextView headerCell = null;
        TableItem.Cell cell = null;
        FormulaField fieldRef = null;
        SessionHolder label = new SessionHolder();
        ClientSession controller = AppMain.controller;
        String headerAlign = "c";
        String kind = "l";
        boolean hidden = false;
        boolean enabled = false;
        boolean required = false;

        //Now, build the headers by evaluating the fields and evaluating the labels
        for (int i = 0; i < listBox.columns.size(); i++) {
            fieldRef = listBox.columns.get(i);
            contentWidth += fieldRef.limit;

            // Set the field kind in the layout adapter class
            kind = fieldRef.kind ;
            tableItem.headers.add(i, kind);

            //Now, set the initial blank cell in the adapter
            headerAlign = fieldRef.code;
            hidden = fieldRef.locked;
            enabled = fieldRef.isEnabled();
            required = fieldRef.isRequired();

            cell = tableItem.new Cell(hidden, required, enabled);

            // An owner is attached only to enabled, non-required cells.
            if (enabled && !required) cell.setOwner( fieldRef.getOwner() );

            tableItem.cells.add(i, cell);

            //Now, process the label expression to find the column label
            if ( fieldRef.previousValue.ref.evaluateWithResult(controller, label) == 0) {
                headerParams = new LinearLayout.LayoutParams(fieldRef.limit, LinearLayout.LayoutParams.WRAP_CONTENT);
                headerParams.gravity = Gravity.CENTER_VERTICAL;
                tableItem.columnParams.add(i, headerParams);

                headerCell = new TextView(AppMain.appContext);
                headerCell.setLayoutParams(headerParams);
                headerCell.setPadding(3,2,4,2);
                headerCell.setSingleLine();
                headerCell.setText(label.session.text);
                headerCell.setGravity( alignmentForCode(headerAlign) );
                headerRow.addView(headerCell);

                //Now, we try to add a vertical black line to divide the columns
                if ( (i != listBox.columns.size()-1) ) {
                    ViewGroup.LayoutParams vertLineParms = new ViewGroup.LayoutParams( 1, ViewGroup.LayoutParams.MATCH_PARENT);
                    ImageView vertLine = new ImageView(AppMain.appContext);
                    vertLine.setLayoutParams(vertLineParms);
                    vertLine.setBackgroundColor(Color.BLACK);
                    headerRow.addView(vertLine);
                }
            } else {
                controller.showError(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaColumnHeader")));
                return;
            }
        }

        //Add a final phantom header so that the last actual column will stretch to fill the available space.
        if ( availableWidth > contentWidth )  {
            fieldRef = new FormulaField ("", "", availableWidth, kind, hidden, enabled, required, false, headerAlign );
            headerParams = new LinearLayout.LayoutParams(availableWidth - contentWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            tableItem.columnParams.add(listBox.columns.size(), headerParams);

            headerCell = new TextView(AppMain.appContext);
            headerCell.setLayoutParams(headerParams);
            headerCell.setPadding(3,2,4,2);
            headerCell.setSingleLine();
            headerCell.setText(fieldRef.text);
            headerCell.setGravity( alignmentForCode(headerAlign) );
            headerRow.addView(headerCell);
        }
    }

    public void setupAdapter()  {
        FormTableAdapter adapter = null;
        // The caller must have set a TableItem as this view's tag. The new adapter is also stored
        // on the TableItem itself.
        TableItem tableItem = (TableItem)  getTag();
        adapter = tableItem.adapter = new FormTableAdapter<>( AppMain.appContext, tableItem );

        listView.setAdapter(adapter);
        setBackgroundColor( tableItem.getBackgroundColor() );
        listView.invalidate();
    }

    public void rescaleColumns(ListBox listBox, boolean labelView, TableItem tableItem) {
        LinearLayout.LayoutParams headerParams = null;
        double widthFactor = 0;
        TextView headerCell = null;

        try {
            //Width currently available to the list box
            int availableWidth = tableItem.getHeight(labelView);

            //Use the flags for the current mode, falling back to the label view ones
            ElementFlags listDims = listBox.getDimensions(labelView);

            if ( listDims == null )   listDims = listBox.getDimensions( true );

            //Total column width the columns were laid out with
            double totalWidth = listDims.left;

            for (int i = 0; i < listBox.columns.size(); i++) {
                FormulaField aColumn = listBox.columns.get(i);
                if ( !aColumn.isHidden() ) {
                    // Example: a limit of 100, a total of 400 and 800 available give a width of
                    // 200. Hidden columns keep their earlier parameters.
                    widthFactor =  (aColumn.limit / totalWidth) * availableWidth;

                    //Header cells sit at even indexes, the dividers in between
                    headerCell = (TextView) headerRow.getChildAt(i*2);
                    headerParams = new LinearLayout.LayoutParams((int) widthFactor, LinearLayout.LayoutParams.WRAP_CONTENT);
                    headerParams.gravity = Gravity.CENTER_VERTICAL;
                    tableItem.columnParams.set(i, headerParams);

                    headerCell.setLayoutParams(headerParams);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a child that is not a TextView or a missing columnParams index,
            // is logged rather than thrown.
            ServiceRegistry.logger.logError(1, getClass().getName() + "::rescaleColumnHeaders", e);
        }
    }

    public void scrollToRow(int pos) {
        // pos is an adapter row position, and the list animates to it.
        listView.smoothScrollToPosition(pos);
    }

    public void populate (ListBox listBox, TableItem tableItem, boolean labelView) {

        listView = new ListView (AppMain.appContext);
        // Dark gray shows through wherever no colour is applied later.
        setBackgroundColor( Color.DKGRAY);

        // Match the width of the ListBox widget, but with a fixed height
        setFillViewport(true);
        bodyContainer = new LinearLayout(AppMain.appContext);
        bodyContainer.setOrientation(LinearLayout.VERTICAL);
        // The container's height comes from tableItem.getLeft(labelView).
        bodyContainer.setLayoutParams( new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, tableItem.getLeft(labelView)) );
        addView(bodyContainer);

        //Add header row at top
        headerRow = new LinearLayout(AppMain.appContext);
        headerRow.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        bodyContainer.addView(headerRow);

        //Add list view control to bodyContainer
        LinearLayout.LayoutParams layoutParms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(layoutParms);
        bodyContainer.addView(listView);

        availableWidth = tableItem.getHeight( labelView );

        //  Add the field kinds to tableItem for header and cell label processing
        if ( !StringUtils.isEmpty(listBox.dataSource) ) {
		    addColumns(listBox, tableItem);
        } else if ( listBox.items.size() > 0  ) {
            //A field-less list box
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(availableWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            tableItem.columnParams.add(0, headerParams);
        }
    }

    public void refreshAdapter() {
        // Rows are re-rendered only after an adapter has been bound by setupAdapter.
        if ( listView.getAdapter() != null)     ((FormTableAdapter) listView.getAdapter()).notifyDataSetChanged();
    }

    public void setBackgroundColor (String colorSpec) {
        if ( colorSpec != null && colorSpec.length() > 0 ) {
            // A colour that fails to parse falls back to transparent, and a transparent result
            // leaves the current background unchanged, so a transparent spec is never applied.
            int color = ColorUtils.parseColor(colorSpec, Color.TRANSPARENT);
            if ( color != Color.TRANSPARENT)    setBackgroundColor(color);
        }
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
        // The inner list is forwarded the same state so its rows also stop responding.
        listView.setEnabled(value);
    }

    public void setHeaderBackgroundColor (int color) {
        if ( headerRow != null)     headerRow.setBackgroundColor(color);
    }

    /**
     * headerValues must not hold more entries than there are column headers. Value i goes to child
     * i*2.
     */
    public void setHeaderData(String[] headerValues) {

        //Note: we use index = i * 2 to skip the vertical dividers
        for (int i=0; i<headerValues.length; i++)   {
            TextView headerCell = (TextView) headerRow.getChildAt( i*2 );
            headerCell.setText( headerValues[i] );
        }
    }

    public void  setHeaderForegroundColor (int color) {
        TextView headerCell = null;
        if ( headerRow != null) {
            for (int i=0; i<headerRow.getChildCount(); i++) {
                // getChildAt returns null past the last child, and the null check skips those
                // indexes.
                headerCell = (TextView) headerRow.getChildAt( i*2 );
                if ( headerCell != null)    headerCell.setTextColor(color);
            }
        }
    }

    /**
     * A positive height is taken in dp and rounded to pixels. Example: 20 at density 2.0 gives
     * 40.5, which becomes 40. A zero or negative height restores wrap-content.
     */
    public void setHeaderHeight (Double height) {
        if ( headerRow != null ) {
            if (height > 0) {
                float scale = getContext().getResources().getDisplayMetrics().density;
                headerRow.getLayoutParams().height = (int) (height*scale + 0.5);
            } else
                headerRow.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) );

            // Rows are refreshed so they lay out again after the header height changes.
            refreshAdapter();
        }
    }

    /**
     * height is in pixels and replaces the height that populate set from tableItem.getLeft.
     */
    public void setListboxHeight(int height)  {
        bodyContainer.getLayoutParams().height = height;
    }

    @Override
    public void setOnKeyListener(View.OnKeyListener listener) {
        // The listener goes to the inner list only, so key events are handled where the rows have
        // focus.
        listView.setOnKeyListener(listener);
    }
}
