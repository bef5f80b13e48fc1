/*
 * Runs on a later pass of the main looper, after CellLongClickListener has changed the row
 * selection. It switches the held cell into edit mode and then records that cell's row and column
 * as the adapter's edit cell.
 */
package com.brinetia.mobileclient.ui.view;

class EditModeRunnable implements Runnable {
    private final CellLongClickListener cellLongClickListener;

    EditModeRunnable(CellLongClickListener cellLongClickListener) {
        this.cellLongClickListener = cellLongClickListener;
    }

    @Override
    public void run() {
        //Switch to edit mode
        cellLongClickListener.adapter.startEditing(cellLongClickListener.switcher, cellLongClickListener.mapper);
        cellLongClickListener.adapter.selectedRow = cellLongClickListener.row;
        cellLongClickListener.adapter.selectedColumn = cellLongClickListener.column;
    }
}
