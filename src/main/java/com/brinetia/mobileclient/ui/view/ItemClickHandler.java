/*
 * Handles taps on list rows by unwrapping the row adapter from its header wrapper, ignoring group
 * header rows, and updating the adapter's shared selection settings. In multi-select mode it
 * records the tapped index and refreshes. In single-select mode it hides every row's action button
 * and records the selected row. When the list also has the selected attribute, it queues a
 * Selected event for the control through the ControlContext.
 */
package com.brinetia.mobileclient.ui.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;

import com.brinetia.mobileclient.appmain.AppMain;

import session.ClientSession;
import session.Field2;

public class ItemClickHandler implements AdapterView.OnItemClickListener {

    /**
     * Receives the Selected events queued on tap.
     */
    final ControlContext context;

    public ItemClickHandler(ControlContext context) {
        this.context = context;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    ListRowAdapter adapter;
    // The ListView wraps its adapter because it has header views, so this cast expects a
    // ListRowAdapter inside a HeaderViewListAdapter.
    adapter = (ListRowAdapter) ((HeaderViewListAdapter) parent.getAdapter())
            .getWrappedAdapter();
    ClientSession conTrol = AppMain.controller;
    // The click position counts header views; with one header, a tap at position 3 is adapter item
    // 2.
    int type = adapter.getItemViewType(position - adapter.settings.headerCount);

    // view type 1 is a group header row
    if (type == 1) {
        return;
    }
    if (adapter.settings.multiSelect) {
        adapter.settings.selectedIndex = position - adapter.settings.headerCount;
        adapter.settings.selectedPosition = position;
        // getSelectedValues runs only when the tapped row's checkbox isn't already checked.
        if (!((ListRowView) adapter.settings.children.get(adapter.settings.selectedIndex))
                .isSelected())
            adapter.getSelectedValues();
        adapter.notifyDataSetChanged();
    } else {
        if (adapter.settings.hasSelectedAttr) {
            // In single-select mode the index comes from countRowsBefore rather than from
            // subtracting headerCount, and is the selected row. selectedPosition keeps the raw position.
            adapter.settings.selectedRow = adapter.settings.selectedIndex = adapter.countRowsBefore(position);
            adapter.settings.selectedPosition = position;
            // view type 0 is an ordinary row
            for (int i = 0; i < adapter.settings.children.size(); i++) {
                if (adapter.getItemViewType(i) == 0) {
                    ListRowView curRow = (ListRowView) adapter.settings.children
                            .get(i);
                    curRow.hideActionButton();
                }
            }
            if (adapter.settings.actionPosition >= 0
                    && adapter.settings.actionPosition < adapter.settings.children.size()) {

                if (adapter.getItemViewType(adapter.settings.actionPosition) == 0) {
                    ListRowView prevRow = (ListRowView) adapter.settings.children
                            .get(adapter.settings.actionPosition);
                    // The row at actionPosition is hidden unless it is the newly selected one.
                    if (adapter.settings.actionPosition != adapter.settings.selectedIndex) {
                        prevRow.hideActionButton();
                    }
                }
            }
            // Queuing failures are logged and flagged on the session instead of escaping the click
            // callback.
            try {
                this.context.addListener(new Field2(
                        adapter.settings.controlName, "Selected"));
                adapter.notifyDataSetChanged();
            } catch (Exception ex) {

                conTrol.logError(ex.toString());
                conTrol.logError("Problem processing FormControl_SelChanged event.");
                conTrol.hasError = true;
            }
        } else {
            // Without the selected attribute, the selection changes only locally and no event is
            // queued.
            for (int i = 0; i < adapter.settings.children.size(); i++) {
                if (adapter.getItemViewType(i) == 0) {
                    ListRowView curRow = (ListRowView) adapter.settings.children
                            .get(i);

                    curRow.hideActionButton();
                }
            }
            adapter.settings.selectedRow = adapter.settings.selectedIndex = adapter.countRowsBefore(position);
            adapter.settings.selectedPosition = position;

            adapter.notifyDataSetChanged();
        }
    }
}
}
