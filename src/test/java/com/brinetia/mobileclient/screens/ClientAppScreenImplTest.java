package com.brinetia.mobileclient.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinetia.mobileclient.ui.view.DSIEditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs a downloaded app definition (src/test/resources/forms) in the screen that shows running apps. */
@RunWith(RobolectricTestRunner.class)
public class ClientAppScreenImplTest {

    @After
    public void stop() {
        RunningApp.stop();
    }

    @Test
    public void typedValueIsComputedAndShown() throws Exception {
        RunningApp.launch("Order", "Qty");
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText("abc");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> "Not a number".equals(((TextView) RunningApp.control("Total")).getText().toString()));
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText("21");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> "42".equals(((TextView) RunningApp.control("Total")).getText().toString()));
    }

    @Test
    public void recordsAreAddedCountedAndUpdated() throws Exception {
        RunningApp.launch("Inspections", "Item");
        String[] items = {"apple", "pear"};
        for (int i = 0; i < items.length; i++) {
            DSIEditText.getEditText((ViewGroup) RunningApp.control("Item")).setText(items[i]);
            RunningApp.control("Add").performClick();
            String count = String.valueOf(i + 1);
            RunningApp.waitFor(() -> count.equals(((TextView) RunningApp.control("Count")).getText().toString()));
        }
        // The first record is overwritten, then read back from the table file.
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Item")).setText("plum");
        RunningApp.control("Upd").performClick();
        RunningApp.waitFor(() -> "plum".equals(((TextView) RunningApp.control("First")).getText().toString()));
    }

    @Test
    public void subroutineReturnCodeLeadsToMessageDialog() throws Exception {
        RunningApp.launch("Orders", "Qty");
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText("21");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> "42".equals(((TextView) RunningApp.control("Out")).getText().toString()));
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText("abc");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not a number", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        RunningApp.waitFor(() -> !dialog.isShowing());
        DSIEditText.getEditText((ViewGroup) RunningApp.control("Qty")).setText("5");
        RunningApp.control("Go").performClick();
        RunningApp.waitFor(() -> "10".equals(((TextView) RunningApp.control("Out")).getText().toString()));
    }
}
