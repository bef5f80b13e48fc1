package com.brinetia.mobileclient.ui.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ViewSwitcher;

import java.util.List;

import app.flow.FormatTypeMapper;

class CellLongClickListener implements View.OnLongClickListener {
    final FormTableAdapter adapter;
    final int row;
    final ViewSwitcher switcher;
    final FormatTypeMapper mapper;
    final int column;

    CellLongClickListener(FormTableAdapter adapter, int row2, ViewSwitcher switcher, FormatTypeMapper mapper, int colIndex) {
        this.adapter = adapter;
        this.row = row2;
        this.switcher = switcher;
        this.mapper = mapper;
        this.column = colIndex;
    }

    @Override
    public boolean onLongClick(final View v) {
        //Cell is long pressed, Select it


        //Clean up if we are in the middle of a different cell
        adapter.selectedRow = -1;
        adapter.selectedColumn = -1;

        List<String> rowlist = adapter.model.getRows().get(row);
        // The row counts as already selected only if both its key and its index match the model.
        boolean mustsetselect = (!(rowlist.get(0).equals(adapter.model.selectedKey) && row == adapter.model.selectedIndex));

        if (mustsetselect) {
            adapter.model.selectedKey = rowlist.get(0);
            adapter.model.selectedIndex = row;
            // Notifying rebinds the rows, so edit mode is entered afterwards on a queued pass
            // rather than inside this handler.
            adapter.notifyDataSetChanged();

            //Switch to edit mode on a later pass of the main looper
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new EditModeRunnable(this));
        } else {
            //Switch to edit mode
            adapter.startEditing(switcher, mapper);
            adapter.selectedRow = row;
            adapter.selectedColumn = column;
        }



        // Returning true consumes the long press, so no click fires after it.
        return true;
    }
}
