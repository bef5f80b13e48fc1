package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.ListRowView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists, tables, charts and maps in a running forms app (src/test/resources/forms). */
@RunWith(RobolectricTestRunner.class)
public class ListsAndChartsTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    /** Types an item and its quantity and presses Add: the app adds a record and refreshes its list, table and chart. */
    private static void add(String item, String qty) {
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Item")).setText(item);
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText(qty);
        RunningApp.control("Add").performClick();
    }

    @Test
    public void listShowsRecordsAndTapRunsItsHandler() throws Exception {
        RunningApp.launch("Lists", "Item");
        ListView list = RunningApp.control("L1").findViewById(R.id.list);
        add("pear", "2");
        RunningApp.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        add("apple", "3");
        RunningApp.waitFor(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 2);
        ListRowView second = (ListRowView) list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list);
        assertEquals("apple", second.labels.get(0).getText().toString());
        list.performItemClick(second, list.getHeaderViewsCount() + 1, 1);
        RunningApp.waitFor(() -> "apple".equals(((TextView) RunningApp.control("Picked")).getText().toString()));
    }
}
