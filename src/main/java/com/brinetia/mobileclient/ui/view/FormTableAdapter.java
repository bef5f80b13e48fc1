/*
 * Binds the rows of a TableItem to a ListView, one horizontal row layout per row, where each row
 * list holds its key at index 0 and its column values from index 1. getView builds or reuses the
 * row through getRowLayout, whose cells alternate with one-pixel dividers. bindCell then fills
 * each cell as a check box, a display/edit ViewSwitcher or a plain TextView, according to the
 * column type. Selection lives in model.selectedKey and model.selectedIndex; row taps go through
 * onRowSelected, which updates it, calls notifyDataSetChanged and queues Field2 events on
 * AppMain.controller. Edits made in a check box or an EditText are written back into the row list
 * and may queue a CellEdited event. selectedRow and selectedColumn remember the cell in edit mode
 * so a rebind restores it, and clicks on a row or on display text reset them.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.widget.AppCompatEditText;

import com.brinetia.mobileclient.appmain.AppMain;

import app.chart.TableItem;
import app.flow.FormatTypeMapper;
import util.ServiceRegistry;
import util.StringUtils;
import session.ClientSession;
import session.Field2;

import java.util.List;
import java.util.Locale;

public final class FormTableAdapter<T> extends BaseAdapter {
    /**
     * Source of rows, headers, column types and params, text style, colors, selection state and
     * event flags; CellLongClickListener also changes its selected key and index directly.
     */
    public TableItem model;

    private LayoutInflater inflater;
    private int cachedCount = 0;
    /**
     * Captured once in the constructor and read only by getItem; getCount and getView call
     * model.getRows() on each pass instead.
     */
    private List<List<String>> rows;

    private boolean needsRefresh = true;

    public boolean readOnly = false;
    public boolean cellsEnabled = false;

    /**
     * Row and column of the cell in edit mode, or -1 when there is none. They are set after
     * startEditing by the long-press path, read by bindCell to restore edit mode on a recycled
     * row, and reset by clicks and by a finished edit.
     */
    int selectedRow = -1;
    int selectedColumn = -1;

    /**
     * Screen density, used by getView to turn model.getMinValue() into pixels.
     */
    float density = 1;

    public FormTableAdapter(final Context context, final TableItem aTableItem) {

        model = aTableItem;

        // Seeds the model's text and background colors from its title and subtitle fields before
        // any row is bound.
        aTableItem.setTextColor(aTableItem.title);
        aTableItem.setBackgroundColor(aTableItem.subtitle);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        rows = model.getRows();

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        density = metrics.density;

    }

    //---------------------------------------------------------------
    //Helpers
    //---------------------------------------------------------------
    private boolean isTruthy(String val) {
        // Reads a cell value as a boolean. Values that are empty per StringUtils, blank after
        // trimming, "false" in any case, or a digits-and-dots number no greater than zero are
        // false; all else is true. For example "0" and " 0.0 " give false, while "1", "yes" and
        // "-1" give true, since the minus sign keeps "-1" out of the numeric test.
        if (StringUtils.isEmpty(val)) return false;
        val = val.trim();
        return !(TextUtils.isEmpty(val) || val.toLowerCase(Locale.US).equals("false") || ((val.matches("[0-9.]+") && Double.parseDouble(val) <= 0)));
    }

    private void dispatchCellEdited(int fieldId, String oldVal, String newVal) {
        // Queues a CellEdited event for the table's control. The field id is the zero-based column
        // index, not the row list index. The old value goes in the text and the new one in the
        // label, and null values are sent as empty strings.
        Field2 field = new Field2(model.controlName, "CellEdited");
        field.setFieldId(fieldId);
        if (newVal == null) {
            newVal = "";
        }
        if (oldVal == null) {
            oldVal = "";
        }
        field.setText(oldVal);
        field.setLabel(newVal);
        AppMain.controller.addToRequestQueue(field);
    }

    /**
     * Creates check box view.
     *
     * @param val value.
     * @return view that contains the check box.
     */
    private View createCheckBoxView(String val) {
        // bindCell recognises a check box cell by this LinearLayout wrapper; the checked state set
        // here is set again on every bind.
        CheckBox checkBox = new CheckBox(AppMain.appContext);
        checkBox.setChecked(isTruthy(val));

        LinearLayout layout;
        layout = new LinearLayout(AppMain.appContext);

        LinearLayout.LayoutParams layoutParams;
        layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        layout.addView(checkBox, layoutParams);

        return layout;
    }

    private int gravityFor(int cel_idx) {
        // Reads a column's header string as an alignment code: "r" (any case) is right, "c" is
        // centered, and anything else, or a column past the end of headers, is left. All three are
        // vertically centered.
        if (cel_idx < model.headers.size()) {
            if (model.headers.get(cel_idx).equalsIgnoreCase("r")) {
                return Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            } else if (model.headers.get(cel_idx).equalsIgnoreCase("c")) {
                return Gravity.CENTER;
            }
        }
        return Gravity.CENTER_VERTICAL | Gravity.LEFT;
    }

    private View createEditableCell() {
        // Child 0 of the switcher is the display layout holding a TextView, and child 1 is the
        // edit layout holding an EditText. bindEditableCell, bindCell and startEditing fetch them
        // by these indices and expect each view at index 0 of its layout.
        final ViewSwitcher switcher = new ViewSwitcher(AppMain.appContext);

        LinearLayout Layout;
        Layout = new LinearLayout(AppMain.appContext);
        TextView textView = new TextView(AppMain.appContext);
        Layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout Layout2 = new LinearLayout(AppMain.appContext);
        AppCompatEditText editText = new AppCompatEditText(AppMain.appContext) {@Override
            public boolean onKeyPreIme(int keyCode, KeyEvent event) {
                // Releasing Back while the keyboard is up flips back to the display child. When
                // the EditText then loses focus, its listener finds the display view current and
                // does not commit the typed text.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    switcher.showPrevious();
                }
                return super.dispatchKeyEvent(event);
            }
        };
        editText.setSingleLine();
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);

        Layout2.addView(editText,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


        switcher.addView(Layout, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        switcher.addView(Layout2, 1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // Only the displayed child is measured, so the cell's size follows the view it shows.
        switcher.setMeasureAllChildren(false);

        return switcher;
    }

    /**
     * Row children alternate cell, divider, cell and end with a cell, so column i sits at child 2i
     * and its divider at 2i+1; getView indexes them this way. A recycled layout is returned as is,
     * so every row of a table must share one column structure.
     */
    private LinearLayout getRowLayout(LinearLayout layout, final ViewGroup parent, final int row, final List<String> rowlist) {
        LinearLayout cell = null;

        if (layout == null) {
            cell = new LinearLayout(AppMain.appContext);
            cell.setOrientation(LinearLayout.HORIZONTAL);


            for (int cel_idx = 0; cel_idx < model.columnParams.size(); cel_idx++) {
                View cellLabel = null;
                // The filler column that ScrollableTableView adds after the last one has no column
                // type and shows a plain text cell.
                if(cel_idx < model.columnTypes.size() && model.columnTypes.get(cel_idx).isRequired() ){
                    // A required column becomes a check box whatever its enabled state;
                    // bindCheckBox later makes it inert when the column is not enabled. The value
                    // is read at cel_idx + 1 because index 0 holds the row key.
                    cellLabel = createCheckBoxView(rowlist.get(cel_idx+1));
                }
                else if(cel_idx < model.columnTypes.size() && model.columnTypes.get(cel_idx).isEnabled() ){
                    // The editable cell is added here with full-width params, and cellLabel is
                    // then nulled so the generic add below does not add it a second time.
                    cellLabel = createEditableCell();
                    cell.addView(cellLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    cellLabel = null;
                }else{
                    cellLabel = (View) (new TextView(AppMain.appContext));
                }

                if (cellLabel != null)
                {
                    cell.addView(cellLabel);

                }


                // A divider follows every column except the last.
                if (cel_idx != model.columnParams.size() - 1) {
                    cell.addView(createDivider());
                }

            }
            // The tag holds the row layout itself, so a convertView passed back by the list
            // resolves to the same layout without rebuilding.
            RowHolder holder = new RowHolder();
            holder.row = cell;
            cell.setTag(holder);
        } else {
            cell = ((RowHolder) layout.getTag()).row;
        }

        // Reattached on every bind because a recycled layout can show a different row. The parent
        // is cast to ListView, so the adapter must be used by a ListView.
        cell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                //We clicked something that wasn't a text view, reset long click
                selectedRow = -1;
                selectedColumn = -1;
                onRowSelected((ListView) parent, clicked, row, row);
            }
        });

        return cell;
    }

    /**
     * Handles a tap on a row. The list's selection moves even when the list is disabled, but
     * nothing else happens then. wasSelected is taken before any change and needs both key and
     * position to match, so a duplicate key at another position counts as new. With
     * notifySelectionChanged set, Changed is queued first, then ActUpon if the row was already
     * selected and notifyActUpon is set, otherwise SelectionChanged. With only notifyActUpon,
     * every tap queues ActUpon; with neither flag, the selection changes locally only.
     */
    private void onRowSelected(AdapterView<?> av, View v, int row, long locator) {
        av.setSelection(row);
        if (!av.isEnabled()) return;
        // The adapter is taken from the list view passed in rather than from this instance.
        FormTableAdapter aTableAdapter = (FormTableAdapter) av.getAdapter();
        List<String> rowlist = aTableAdapter.model.getRows().get(row);
        ClientSession cli = AppMain.controller;
        boolean wasSelected = rowlist.get(0).equals(aTableAdapter.model.selectedKey) && row == aTableAdapter.model.selectedIndex;

        // Example with both flags set: tapping row 5 while row 2 is selected queues Changed then
        // SelectionChanged, and tapping row 5 again queues Changed then ActUpon.
        if (aTableAdapter.model.notifySelectionChanged) {
            aTableAdapter.model.selectedIndex = row;
            aTableAdapter.model.selectedKey = rowlist.get(0);
            aTableAdapter.notifyDataSetChanged();
            try {
                Field2 field = new Field2(aTableAdapter.model.controlName, "Changed");
                cli.addToRequestQueue(field);

            } catch (Exception ex) {
                // A failure while queuing is logged and sets errorOccurred on the session instead
                // of propagating.
                cli.logError(ex.toString());
                cli.logError("Problem processing FormControl_Changed event.");
                cli.errorOccurred = true;
            }
        }
        //If theres a "changed" event,
        //we take care of that before we process any of the interaction events
        if (aTableAdapter.model.notifySelectionChanged) {
            if (aTableAdapter.model.notifyActUpon) {
                if (wasSelected) {
                    aTableAdapter.model.selectedKey = rowlist.get(0);
                    aTableAdapter.notifyDataSetChanged();
                    Field2 field = new Field2(aTableAdapter.model.controlName, "ActUpon");
                    cli.addToRequestQueue(field);
                } else {
                    aTableAdapter.model.selectedKey = rowlist.get(0);
                    aTableAdapter.model.selectedIndex = row;
                    aTableAdapter.notifyDataSetChanged();
                    try {
                        Field2 field = new Field2(aTableAdapter.model.controlName, "SelectionChanged");
                        cli.addToRequestQueue(field);
                    } catch (Exception ex) {
                        cli.logError(ex.toString());
                        cli.logError("Problem processing FormControl_Changed event.");
                        cli.errorOccurred = true;
                    }
                }
            } else {
                try {
                    aTableAdapter.model.selectedKey = rowlist.get(0);
                    aTableAdapter.model.selectedIndex = row;
                    aTableAdapter.notifyDataSetChanged();
                    Field2 field = new Field2(aTableAdapter.model.controlName, "SelectionChanged");
                    cli.addToRequestQueue(field);
                } catch (Exception ex) {
                    cli.logError(ex.toString());
                    cli.logError("Problem processing FormControl_Changed event.");
                    cli.errorOccurred = true;
                }
            }
        } else if (aTableAdapter.model.notifyActUpon) {
            try {
                aTableAdapter.model.selectedKey = rowlist.get(0);
                aTableAdapter.model.selectedIndex = row;
                aTableAdapter.notifyDataSetChanged();
                Field2 field = new Field2(aTableAdapter.model.controlName, "ActUpon");
                cli.addToRequestQueue(field);
            } catch (Exception ex) {
                cli.logError(ex.toString());
                cli.logError("Problem processing FormControl_Changed event.");
                cli.errorOccurred = true;
            }
        } else {
            aTableAdapter.model.selectedKey = rowlist.get(0);
            aTableAdapter.model.selectedIndex = row;
            aTableAdapter.notifyDataSetChanged();
        }

    }

    /**
     * One pixel wide, full height and black. getView recolors it white on a selected row, finding
     * it as the ImageView after each cell.
     */
    private static View createDivider() {
        ViewGroup.LayoutParams parms;
        parms = new ViewGroup.LayoutParams(1, ViewGroup.LayoutParams.FILL_PARENT);
        ImageView im = new ImageView(AppMain.appContext);
        im.setLayoutParams(parms);
        im.setBackgroundColor(Color.BLACK);
        return im;
    }

    /**
     * Used for locked columns; the text is captured trimmed at bind time. A tap on the row whose
     * key matches the selected key (the position is not compared) dials it with a plus prefix, so
     * "12345" becomes tel:+12345; an empty value does nothing. A tap on any other row selects that
     * row instead. If no activity handles the dial intent, the listener is removed until the next
     * bind sets it again. This replaces any click listener set earlier in the same bind.
     */
    private void bindPhoneLink(final TextView textView, final String key, final int position, final ViewGroup parent) {
        final String phone = textView.getText().toString().trim();

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (key.equals(model.selectedKey)) {
                    if (!phone.equals("")) {
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:+" + phone));
                        try {
                            AppMain.currentActivity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            textView.setOnClickListener(null);
                        }
                    }
                } else {
                    onRowSelected((ListView) parent, textView, position, position);

                }
            }
        });
    }

    /**
     * A column that is not enabled leaves the check box inert. Otherwise a click writes "1" or "0"
     * into the row list at colIndex + 1 and selects the row if it was not already selected. It may
     * also queue CellEdited, using the value captured at bind time as the old value.
     */
    private void bindCheckBox(CheckBox checkBox, final int colIndex, final int rowIndex, final String oldValue) {
        if (!model.columnTypes.get(colIndex).isEnabled()) {
            //we should be disabled
            checkBox.setEnabled(false);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);
        } else {
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<String> rowlist = model.getRows().get(rowIndex);
                    boolean mustsetselect = !(rowlist.get(0).equals(FormTableAdapter.this.model.selectedKey) && rowIndex == FormTableAdapter.this.model.selectedIndex);
                    // Removing and inserting at the same index replaces the value in place and
                    // keeps the list size, which requires a modifiable row list.
                    rowlist.remove(colIndex + 1); //we are gonna add first thing to it

                    rowlist.add(colIndex + 1, checkBox.isChecked() ? "1" : "0");

                    if (mustsetselect) {
                        FormTableAdapter.this.model.selectedKey = rowlist.get(0);
                        FormTableAdapter.this.model.selectedIndex = rowIndex;
                        FormTableAdapter.this.notifyDataSetChanged();
                    }
                    if (model.notifyCellEdited) {
                        dispatchCellEdited(colIndex, oldValue, checkBox.isChecked() ? "1" : "0");
                    }

                }
            });
        }
    }

    /**
     * Wires one editable cell. A long press on the display text goes through CellLongClickListener
     * into edit mode, a plain tap selects the row, and leaving the EditText commits the edit.
     */
    private void bindEditableCell(ViewSwitcher switcher, int row, ViewGroup parent, int colIndex)
    {
        LinearLayout cell_layout = (LinearLayout) switcher.getChildAt(1);
        LinearLayout cell_layout2 = (LinearLayout) switcher.getChildAt(0);
        EditText editText = (EditText) cell_layout.getChildAt(0);
        TextView textView = (TextView) cell_layout2.getChildAt(0);


        // The column's mapper supplies the input type flags used when edit mode starts.
        FormatTypeMapper mapper = model.columnTypes.get(colIndex).getOwner();

        textView.setOnLongClickListener(new CellLongClickListener(this,row, switcher, mapper, colIndex));



        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //We clicked something that wasn't a text view, reset long click
                selectedRow = -1;
                selectedColumn = -1;
                onRowSelected((ListView) parent, v, row, row);
            }
        });


        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Enter or Done only clears focus, and the focus listener below does the commit;
                // every action is consumed by returning true.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) ||
                        (actionId == EditorInfo.IME_ACTION_DONE)) {
                    editText.clearFocus();
                }
                return true;
            }
        });


        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (!hasFocus) {
                    // Hide the keyboard
                    InputMethodManager imm = (InputMethodManager) AppMain.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    // The displayed child tells whether the edit is still live, since Back has
                    // already switched to the display child when the typed text should be dropped.
                    View childView = ((LinearLayout)switcher.getCurrentView()).getChildAt(0);

                    if (childView != editText)
                    {
                        //Editable view was not active, do nothing
                        return;
                    }

                    String changedValue = editText.getText().toString();
                    // While child 1 is shown, getNextView returns child 0, the display layout, so
                    // its TextView receives the new value before the switch back.
                    LinearLayout nextLayout = (LinearLayout) switcher.getNextView();
                    TextView nextTextView = (TextView) nextLayout.getChildAt(0);

                    List<String> rowlist = model.getRows().get(row);
                    // The previous value is read before the row list changes so that CellEdited
                    // can report both values.
                    String oldValue = rowlist.get(colIndex + 1);

                    nextTextView.setText(changedValue);
                    rowlist.remove(colIndex + 1); //we are gonna add first thing to it
                    rowlist.add(colIndex + 1, changedValue);

                    if (model.notifyCellEdited) {
                        dispatchCellEdited(colIndex, oldValue, changedValue);
                    }

                    // Shows the display child again; the edit cell is then cleared so a later
                    // rebind does not reopen the editor.
                    switcher.showNext();

                    //Reset long click
                    selectedRow = -1;
                    selectedColumn = -1;
                }
            }
        });
    }

    /**
     * Binds one cell by its view type: an editable ViewSwitcher, a check box LinearLayout, or a
     * plain TextView. Padding, column layout params and background go on the outer view first, and
     * getView then makes that background transparent. The check box case returns before the text
     * styling below.
     */
    private void bindCell(View cell, final int col_idx, ViewGroup.LayoutParams layout_params, String val, final int row, final ViewGroup parent, boolean selected) {
        CharSequence dispval = val;
        cell.setPadding(2, 2, 5, 2);
        cell.setLayoutParams(layout_params);
        cell.setBackgroundColor(this.model.getBackgroundColor());

        TextView tv_tmp;

        if (cell instanceof ViewSwitcher)
        {
            ViewSwitcher switcher = (ViewSwitcher) cell;
            bindEditableCell(switcher, row, parent, col_idx);

            //Keep track of what is supposed to be active, so it does not get lost in scrolling
            if (row == selectedRow && col_idx == selectedColumn)
            {
                ServiceRegistry.logger.logError(Log.DEBUG, String.format("Setting Editable View for Row :%d  Column:%d", selectedRow, selectedColumn), null);
                // A recycled switcher is put back into edit mode for the remembered cell, taking
                // its input type from the column's mapper and Done as its IME action; any other
                // cell shows its display child.
                switcher.setDisplayedChild(1);
                EditText editText = (EditText) ((LinearLayout) switcher.getCurrentView()).getChildAt(0);
                editText.requestFocus();
                editText.setInputType(model.columnTypes.get(col_idx).getOwner().getFlagBits());
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            else
            {
                switcher.setDisplayedChild(0);
            }
            // From here on, the display TextView is styled and filled, never the EditText.
            cell = (TextView)((LinearLayout) switcher.getChildAt(0)).getChildAt(0);
            tv_tmp = (TextView) cell;
        }
        else if (cell instanceof LinearLayout) {
            LinearLayout checkBoxLayout = (LinearLayout) cell;
            CheckBox checkBox = (CheckBox) checkBoxLayout.getChildAt(0);
            checkBoxLayout.setGravity(gravityFor(col_idx));
            checkBox.setChecked(isTruthy(val));
            bindCheckBox(checkBox, col_idx, row, val);
            return;
        } else {
            tv_tmp = (TextView) cell;
        }

        tv_tmp.setSingleLine();

        // Text color follows the row selection that getView passes in.
        if (selected) {
            tv_tmp.setTextColor(model.getSelectedTextColor());
        } else {
            tv_tmp.setTextColor(model.getTextColor());
        }

        if (model.textStyle.isUnderlined()) {
            //bind underline text span
            SpannableString spanString = new SpannableString(val);
            spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            dispval = spanString;
        }

        tv_tmp.setText("");

        tv_tmp.append(dispval);

        tv_tmp.setTypeface(model.textStyle.getTypeface());
        tv_tmp.setTextSize(model.textStyle.getSizeUnit(), model.textStyle.getSize());

        // Only locked columns within columnTypes get the phone link, so the filler column never
        // does. The row key is read so the link can compare it with the selection at tap time.
        if (col_idx < model.columnTypes.size()) if (model.columnTypes.get(col_idx).locked) {
            tv_tmp.setClickable(true);
            String key = model.getRows().get(row).get(0);
            bindPhoneLink(tv_tmp, key, row, parent);
        }


        tv_tmp.setGravity(gravityFor(col_idx));

    }

    /**
     * Enters edit mode only when the switcher shows its display child; an editor already shown, or
     * a view that is not a switcher, is left as is. The shown text is copied into the EditText,
     * the input type is held at TYPE_NULL while filling and then set from the mapper, and the
     * editor is shown with focus and the soft keyboard. Both callers set selectedRow and
     * selectedColumn only after this returns, so the debug line logs the values from before the
     * call.
     */
    final void startEditing(View tableCell, FormatTypeMapper mapper)
    {
        if (tableCell instanceof ViewSwitcher)
        {
            ViewSwitcher switcher = (ViewSwitcher) tableCell;
            TextView textView = (TextView) ((LinearLayout) switcher.getCurrentView()).getChildAt(0);
            if (!(textView instanceof EditText))
            {
                ServiceRegistry.logger.logError(Log.DEBUG, String.format("Switching to Edit Mode for Row :%d  Column:%d", selectedRow, selectedColumn), null);
                CharSequence text = textView.getText();
                EditText editText = (EditText) ((LinearLayout) switcher.getNextView()).getChildAt(0);
                editText.setInputType(InputType.TYPE_NULL);
                editText.setText("");
                editText.append(text);
                editText.setInputType(mapper.getFlagBits());

                editText.setTextColor(Color.BLACK);
                editText.setBackground(AppMain.appContext.getResources().getDrawable(android.R.drawable.editbox_background));
                switcher.setDisplayedChild(1);
                editText.requestFocus();
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                InputMethodManager imm = (InputMethodManager) AppMain.appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }

        }
    }

    /**
     * Counts the model's live row list on each call.
     */
    @Override
    public int getCount() {
        return model.getRows().size();
    }

    @Override
    public List<String> getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        needsRefresh = true;
    }

    @Override
    public View getView(int offset, View convertView, ViewGroup parent) {
        List<String> row_rec = model.getRows().get(offset);
        LinearLayout cell_layout;
        cell_layout = getRowLayout((LinearLayout) convertView, parent, offset, row_rec);
        // The row and the list both let focusable descendants, such as an EditText being edited,
        // take focus before the container itself. A failure on the list is only logged.
        cell_layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

        try
        {
            if (parent.getDescendantFocusability() != ViewGroup.FOCUS_AFTER_DESCENDANTS)
                parent.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        }
        catch (Exception ex)
        {
            ServiceRegistry.logger.logError(Log.DEBUG, "Setting Focusability :" + ex.getMessage(), null);
        }

        // A row counts as selected only when both its key and its position match;
        // model.selectedKey must be non-null here.
        boolean selected = (model.selectedKey.equals(row_rec.get(0)) && offset == model.selectedIndex);

        if (selected) {
            cell_layout.setBackgroundColor(model.getSelectedBackgroundColor());
        } else {
            cell_layout.setBackgroundColor(model.getBackgroundColor());
        }

        for (int col_idx = 0; col_idx < model.columnParams.size(); col_idx++) {
            // Column col_idx sits at child 2 * col_idx, with its divider right after it.
            int row_offset = col_idx * 2;
            View cell = cell_layout.getChildAt(row_offset);
            ViewGroup.LayoutParams layout_params = model.columnParams.get(col_idx);
            // Columns past the end of the row get an empty string. For example, with three column
            // params and row [k, a, b], columns 0 to 2 show a, b and an empty cell.
            String val = col_idx + 1 < row_rec.size() ? row_rec.get(col_idx + 1) : "";
            bindCell(cell, col_idx, layout_params, val, offset, parent, selected);
            // Clearing the cell background after bindCell lets the row's selection color show
            // through.
            cell.setBackgroundColor(Color.TRANSPARENT);


            row_offset++;
            // The last column has no divider, so getChildAt returns null there and the instanceof
            // test skips it.
            if (cell_layout.getChildAt(row_offset) instanceof ImageView) {
                cell_layout.getChildAt(row_offset).setBackgroundColor(selected ? Color.WHITE : Color.BLACK);
            }
        }

        AbsListView.LayoutParams abslp = (AbsListView.LayoutParams) cell_layout.getLayoutParams();

        // A non-zero minimum value fixes the row height in dp, converted and rounded: 40 at
        // density 2.0 gives (int) 80.5, which is 80 pixels. Zero lets the row wrap its content. A
        // fresh row has no params yet, so new ones are created; a recycled row only has its height
        // changed.
        if (model.getMinValue() != 0) {
            if (abslp == null) {
                abslp = new AbsListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, (int) (model.getMinValue() * (density) + .5));
            } else {
                abslp.height = (int) (model.getMinValue() * (density) + .5);
            }
        } else {
            if (abslp == null) {
                abslp = new AbsListView.LayoutParams(ListView.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                abslp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }

        cell_layout.setLayoutParams(abslp);

        return cell_layout;
    }


    /**
     * Tag type that lets getRowLayout recover a recycled row's layout.
     */
    public static class RowHolder {
        public LinearLayout row;
    }
}
