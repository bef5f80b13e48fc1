package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.androidplot.pie.PieChart;
import com.androidplot.pie.Segment;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.ListRowView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.controls.FCLineLabel;
import app.controls.FCListView;
import flow.UserAction;

/** Lists, tables, charts and maps in a running forms app (src/test/resources/forms). */
@RunWith(RobolectricTestRunner.class)
public class ListsAndChartsTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    /** Types an item and its quantity and presses Add: the app adds a record, refreshes its controls and counts. */
    private static void add(String item, String qty, int count) {
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Item")).setText(item);
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText(qty);
        RunningApp.control("Add").performClick();
        RunningApp.waitFor(() -> String.valueOf(count).equals(((TextView) RunningApp.control("Count")).getText().toString()));
    }

    @Test
    public void listShowsRecordsAndTapRunsItsHandler() throws Exception {
        RunningApp.launch("Survey", "Item");
        ListView list = RunningApp.control("L1").findViewById(R.id.list);
        add("pear", "2", 1);
        add("apple", "3", 2);
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount());
        ListRowView second = (ListRowView) list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("apple", second.labels.get(0).getText().toString());
        list.performItemClick(second, list.getHeaderViewsCount() + 1, 1);
        RunningApp.waitFor(() -> "apple".equals(((TextView) RunningApp.control("Picked")).getText().toString()));
    }

    @Test
    public void listViewLabelOnALineOutOfRangeIsReported() throws Exception {
        // A list view has lines 1 to 6; validating a label on line 7 reports it instead of throwing.
        RunningApp.launch("Survey", "Item"); // (a running app words the messages)
        FCListView list = new FCListView();
        list.parseProperties(new ArrayList<>(Arrays.asList("id:L1")));
        FCLineLabel label = new FCLineLabel();
        label.parseProperties(new ArrayList<>(Arrays.asList("id:L1a", "ln:7", "in:0", "pc:50")));
        list.getLabels().add(label);
        String errors = list.validate(new UserAction(), "Form");
        assertTrue(errors, errors.contains("One of the list view labels has invalid line index 7."));
    }

    @Test
    public void tableShowsRowsAndColumns() throws Exception {
        RunningApp.launch("Table", "Item");
        ViewGroup body = (ViewGroup) ((ViewGroup) RunningApp.control("G1")).getChildAt(0);
        ViewGroup header = (ViewGroup) body.getChildAt(0);
        ListView rows = (ListView) body.getChildAt(1);
        add("pear", "2", 1);
        add("apple", "3", 2);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Name", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("Qty", ((TextView) header.getChildAt(2)).getText().toString());
        ViewGroup second = (ViewGroup) rows.getAdapter().getView(1, null, rows);
        assertEquals("apple", ((TextView) second.getChildAt(0)).getText().toString());
        assertEquals("3", ((TextView) second.getChildAt(2)).getText().toString());
    }

    @Test
    public void chartsAreBuiltFromRecords() throws Exception {
        RunningApp.launch("Charts", "Item");
        XYPlot column = (XYPlot) ((ViewGroup) RunningApp.control("C1")).getChildAt(0);
        PieChart pie = (PieChart) ((ViewGroup) RunningApp.control("C2")).getChildAt(0);
        add("pear", "2", 1);
        add("apple", "3", 2);
        // One series, its values in category order (apple, pear) between the zero bars a column chart pads with.
        assertEquals(1, column.getRegistry().size());
        XYSeries qty = column.getRegistry().getSeriesList().get(0);
        assertEquals("Qty", qty.getTitle());
        assertEquals(Arrays.asList(0.0, 3.0, 2.0, 0.0), Arrays.asList(qty.getY(0), qty.getY(1), qty.getY(2), qty.getY(3)));
        assertEquals("apple", column.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).getFormat().format(1.0));
        assertEquals("Stock", column.getTitle().getText());
        // A pie slice per series (the item), sized by its value.
        assertEquals(2, pie.getRegistry().size());
        Segment apple = pie.getRegistry().getSeriesList().get(0);
        assertEquals("apple", apple.getTitle());
        assertEquals(3.0, apple.getValue().doubleValue(), 0);
    }

    @Test
    public void stackedColumnChartStacksItsSeries() throws Exception {
        RunningApp.launch("Charts", "Item");
        XYPlot stacked = (XYPlot) ((ViewGroup) RunningApp.control("C3")).getChildAt(0);
        add("apple", "2.5", 1);
        add("pear", "1.25", 2);
        // A series per item, drawn on top of each other: the range ends at their sum.
        assertEquals(BarRenderer.BarOrientation.STACKED, stacked.getRenderer(BarRenderer.class).getBarOrientation());
        assertEquals(3.75, stacked.getInnerLimits().getMaxY().doubleValue(), 0);
    }
}
