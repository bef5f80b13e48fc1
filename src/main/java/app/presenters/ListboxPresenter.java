/*
 * Presents a list box in a scrollable table view, using a TableItem tagged on the view to hold
 * rows, selection, styling, colours and the justification code. Rows come either from a data
 * source, together with column formulas for headers, or from static items, and refreshControl
 * reloads them and then reapplies the selection. Selecting a value searches the first cell of each
 * row and, when change notification is enabled, queues a SelectionChanged event. Justification and
 * column widths only apply to the single column of item-based lists; data-source lists report and
 * accept no justification. Style setters update the TableItem first and then refresh the view's
 * adapter so the rows redraw.
 */
package app.presenters;

import android.view.View;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.ScrollableTableView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import app.chart.TableItem;
import app.controls.ListBox;
import app.drawing.ScanFlags;
import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.language.LanguageManager;
import app.listdata.ListData;

import session.Field2;

import util.ServiceRegistry;
import util.SessionHolder;
import util.StringUtils;

/**
 * Listbox Presenter
 */
public class ListboxPresenter extends Presenter {
    private final ListBox model;
    private ScrollableTableView view;
    /**
     * Shared with the view through its tag: rows, selectedIndex and selectedValue, text style,
     * colour names, headers holding a justification code, and min and max values reused for row
     * and header height.
     */
    private TableItem state;

    public ListboxPresenter(ListBox model, ScrollableTableView view, ControlContext context, Stack<Identifiable> referencedItems, int controlIndex) {
        super(context);
        this.model = model;
        this.view = view;
        this.state = new TableItem(model, controlIndex, context.getTypefaceProvider());
        view.setTag(this.state);
        view.populate(model, state, context.getFormModel().isDesignMode());
        // Lists built from static items, with no data source, register an empty selection list
        // under their id in the control session.
        if (StringUtils.isEmpty(model.dataSource) && model.items.size() > 0) {
            ArrayList<String> selects = new ArrayList<String>();
            context.getControlSession().controlIds.put(model.id, selects);
        }
        // Each notify flag is set only when the model declares that event, and other code reads
        // these flags before raising the event.
        if (this.state.addAttribute("SelectionChanged", model)) {
            this.state.notifySelectionChanged = true;
        }
        if (this.state.addAttribute("ActUpon", model)) {
            this.state.notifyActUpon = true;
        }
        if (this.state.addAttributeFrom("KeyPress", model, referencedItems)) {
            view.setOnKeyListener(context.getKeyListener());
        }
        if (this.state.addAttribute("CellEdited", model)) {
            this.state.notifyCellEdited = true;
        }
        // Row height is kept as the TableItem's min value and header height as its max value; the
        // number getters and setters below use the same mapping.
        this.state.setMinValue((double)model.rowHeight);
        this.state.setMaxValue((double)model.headerHeight);
        this.state.textStyle.setBold(model.bold);
        this.state.textStyle.setItalic(model.italic);
        this.state.textStyle.setUnderlined(model.underline);
        // The model stores justification as an index into the alignment name table, which
        // setJustification turns into a one-letter code.
        setJustification(AlignmentNames.alignments[model.justification]);
        context.getControlSession().scrollViews.add(view);
        // As in the constructor, passing true makes the result always true, so it is ignored here.
        validateStyle(true);
        setVisible(this.state.isVisible(context.getFormModel().isDesignMode()));
        setEnabled(this.state.isEnabled(context.getFormModel().isDesignMode()));
    }


    private String getJustification() {
        try {
            // Data-source lists carry no justification, so null is returned; any failure reading
            // the header code also gives null.
            if (!StringUtils.isEmpty(this.model.dataSource)) {
                return null;
            }
            if (this.model.items.size() > 0) {
                String justCode = this.state.headers.get(0);
                // Reverses the code written by setJustification: "c" gives center, "r" gives right
                // and anything else left.
                return justCode.equals("c") ? "center" : (justCode.equals("r") ? "right" : "left");
            }
        } catch (Exception ex) {
        }
        return null;
    }


    private String getSelectedValue() {
        // An index of -1 means nothing is selected, and it is reported as an empty string.
        if (this.state.selectedIndex == -1) {
            return "";
        }
        try {
            List row = (List)this.state.getRows().get(this.state.selectedIndex);
            // The selected value is the first cell of the selected row; a missing row or a
            // non-string cell gives an empty string.
            return (String)row.get(0);
        } catch (Exception ex) {
            return "";
        }
    }


    private boolean setJustification(String justification) {
        // Data-source lists accept any justification and return true without changing anything;
        // item-based lists with no items return false.
        if (StringUtils.isEmpty(this.model.dataSource)) {
            if (this.model.items.size() > 0) {
                // The comparison is lower-cased with Locale.US so it does not depend on the device
                // language; names that match neither alignment entry fall back to "l".
                String justCode = justification.toLowerCase(Locale.US).equals(AlignmentNames.alignments[2]) ? "c" : (justification.toLowerCase(Locale.US).equals(AlignmentNames.alignments[1]) ? "r" : "l");
                this.state.headers = new ArrayList<String>();
                this.state.headers.add(0, justCode);
                this.view.refreshAdapter();
            } else {
                return false;
            }
        }
        return true;
    }


    private boolean selectValue(String value) {
        int i = 0;
        // No loaded rows means there is nothing to match, and the call still reports success.
        if (this.state.getRows() == null) {
            return true;
        }
        int count = this.state.getRows().size();
        // With zero rows the loop never runs, and the selection is left unchanged.
        while (i < count) {
            if (((String)((List)this.state.getRows().get(i)).get(0)).equals(value)) {
                // The event is only queued when notification is enabled and the value actually
                // changes, so reselecting the current value is silent.
                if (this.state.notifySelectionChanged && !this.state.selectedValue.equals(value)) {
                    this.control.addListener(new Field2(this.state.controlName, "SelectionChanged"));
                }
                this.state.selectedValue = value;
                this.state.selectedIndex = i;
                this.view.refreshAdapter();
                this.view.scrollToRow(i);
                return true;
            }
            // Reaching the last row without a match clears the selection; for example, with rows A
            // and B, selecting C clears it at i = 1, while selecting B matches there instead.
            if (i == count - 1) {
                if (!StringUtils.isEmpty(this.state.selectedValue)) {
                    this.control.addListener(new Field2(this.state.controlName, "SelectionChanged"));
                }
                this.state.selectedValue = "";
                this.state.selectedIndex = -1;
                this.view.refreshAdapter();
            }
            ++i;
        }
        return true;
    }


    private boolean updateRowFormat() {
        ListData listData;
        if (!StringUtils.isEmpty(this.model.dataSource)) {
            // Data-source lists are rebuilt from the source and from the model's status filter,
            // record filter, value formulas and columns.
            listData = ListData.createFromDataSource(this.model.dataSource, this.model.statusFilterResult.ref, this.model.recordFilterResult.ref, this.model.dataValueResult.ref, this.model.columns, null);
        } else {
            // Item-based lists with no items get null data.
            listData = this.model.items.size() > 0 ? ListData.createFromItems(this.model.items) : null;
        }
        this.state.setData(listData);
        return true;
    }


    private void updateHeaders() throws Exception {
        if (StringUtils.isEmpty(this.model.dataSource)) {
            return;
        }
        // One header per column, each taken from the text its formula leaves in the session
        // holder.
        String[] headers = new String[this.model.columns.size()];
        SessionHolder session = new SessionHolder();
        for (int i = 0; i < this.model.columns.size(); ++i) {
            // A nonzero result from any header formula stops the loop with a localized error,
            // which refreshControl catches and logs.
            if (this.model.columns.get(i).previousValue.ref.evaluateWithResult(AppMain.controller, session) != 0) {
                throw new Exception(String.format(LanguageManager.getMainString("EvalFormulaErr"), LanguageManager.getMainString("FormulaColumnHeader")));
            }
            headers[i] = session.session.text;
        }
        this.view.setHeaderData(headers);
    }


    private boolean validateStyle(boolean designMode) {
        boolean result = true;
        // Every formula is applied even if an earlier one fails, because &= does not
        // short-circuit.
        result &= applyStringFormula("BackgroundColor");
        result &= applyStringFormula("ForegroundColor");
        result &= applyStringFormula("FontFamily");
        result &= applyNumberFormula("FontSize");
        result &= applyStringFormula("SelectedRowBackgroundColor");
        result &= applyStringFormula("SelectedRowForegroundColor");
        result &= applyStringFormula("HeaderBackgroundColor");
        result &= applyStringFormula("HeaderForegroundColor");
        result &= applyNumberFormula("Alpha");
        return designMode || result;
    }


    private void applyFontSize(String value) {
        float fontSize = 0.0f;
        // Null, empty or unparsable text gives a size of 0; for example, "12.0" parses to 12.0f.
        if (value != null && value.length() > 0) {
            try {
                fontSize = Float.parseFloat(value);
            } catch (Exception ex) {
            }
        }
        // The adapter is refreshed only when setSize reports that the size changed.
        if (this.state.textStyle.setSize(fontSize)) {
            this.view.refreshAdapter();
        }
    }


    @Override
    protected void setLayoutWidth(int width) {
        super.setLayoutWidth(width);
        // Item-based lists have a single column, which is stretched to the full control width
        // before the columns are rescaled.
        if (StringUtils.isEmpty(this.model.dataSource) && this.state.columnParams.size() > 0) {
            this.state.columnParams.get(0).width = width;
        }
        this.view.rescaleColumns(this.model, this.control.getFormModel().isDesignMode(), this.state);
    }


    @Override
    public Double getPropertyAsNumber(String name) {
        if (!this.isValidPropertyName(name)) {
            return 0.0;
        }
        if (name.equals("Bold")) {
            return Presenter.toDouble(this.state.textStyle.isBold());
        }
        if (name.equals("Italic")) {
            return Presenter.toDouble(this.state.textStyle.isItalic());
        }
        if (name.equals("Underline")) {
            return Presenter.toDouble(this.state.textStyle.isUnderlined());
        }
        if (name.equals("HeaderHeight")) {
            return this.state.getMaxValue();
        }
        if (name.equals("RowHeight")) {
            return this.state.getMinValue();
        }
        return super.getPropertyAsNumber(name);
    }


    @Override
    public String getPropertyAsString(String name) {
        // Name validation here applies only when the ScanFlags flag checked is set; otherwise
        // every name is looked up.
        if (ScanFlags.honeywellSupported && !this.isValidPropertyName(name)) {
            return null;
        }
        if (name.equals("FontFamily")) {
            return this.state.textStyle.getFontFamily();
        }
        if (name.equals("FontSize")) {
            // Reported as the float size turned into a string, for example "12.0".
            return String.valueOf(this.state.textStyle.getSize());
        }
        if (name.equals("Justification")) {
            return this.getJustification();
        }
        if (name.equals("SelectedValue")) {
            return this.getSelectedValue();
        }
        if (name.equals("SelectedRowBackgroundColor")) {
            return this.state.selectedBackgroundColorName;
        }
        if (name.equals("SelectedRowForegroundColor")) {
            return this.state.selectedTextColorName;
        }
        if (name.equals("HeaderBackgroundColor")) {
            return this.state.highlightColorName;
        }
        if (name.equals("HeaderForegroundColor")) {
            return this.state.highlightTextColorName;
        }
        return super.getPropertyAsString(name);
    }


    @Override
    public View getView() {
        return this.view;
    }


    @Override
    protected BaseControl getControl() {
        return this.model;
    }


    @Override
    protected void setBackgroundColorString(String value) {
        // Both the TableItem colour used for rows and the view background are updated before the
        // rows are redrawn.
        this.state.setBackgroundColor(value);
        this.view.setBackgroundColor(value);
        this.view.refreshAdapter();
    }


    /**
     * Refreshes the listbox's data.
     */
    @Override
    public final boolean refreshControl(boolean designMode) {
        boolean returnVal = false;
        // No rows yet means this is the first load, which reads the initial selection from the
        // model.
        boolean reload = this.state.getRows() == null;
        try {
            if (reload || designMode) {
                // Header formulas are evaluated only on first load or in design mode, so later
                // refreshes keep the headers already shown.
                this.updateHeaders();
            }
            if (this.updateRowFormat()) {
                this.control.setErrorMessage(this.model.id);
                if (reload) {
                    this.selectValue(this.model.selectedValue);
                } else {
                    // On later refreshes the current selection is reapplied to the new rows, and
                    // it is cleared if its value no longer exists.
                    this.selectValue(this.state.selectedValue);
                }
                returnVal = true;
            }
        } catch (Exception ex) {
            // Any failure, including a header formula error, is logged and makes the method return
            // false.
            ServiceRegistry.logger.logError(1, "Error in refreshControl of Listbox Presenter ", ex);
        }
        return returnVal;
    }


    @Override
    public boolean setPropertyAsNumber(String name, Double value) {
        if (!this.isValidNumberProperty(name, value)) {
            return false;
        }
        if (name.equals("Bold")) {
            // Any nonzero value turns the style on; the adapter is refreshed only when the setter
            // reports a change.
            boolean bold = value != 0.0;
            if (this.state.textStyle.setBold(bold)) {
                this.view.refreshAdapter();
            }
            return true;
        }
        if (name.equals("Italic")) {
            boolean italic = value != 0.0;
            if (this.state.textStyle.setItalic(italic)) {
                this.view.refreshAdapter();
            }
            return true;
        }
        if (name.equals("Underline")) {
            boolean underline = value != 0.0;
            if (this.state.textStyle.setUnderlined(underline)) {
                this.view.refreshAdapter();
            }
            return true;
        }
        if (name.equals("HeaderHeight")) {
            this.state.setMaxValue(value);
            // The view is given the value read back from the TableItem rather than the raw
            // argument.
            this.view.setHeaderHeight(this.state.getMaxValue());
            return true;
        }
        if (name.equals("RowHeight")) {
            this.state.setMinValue(value);
            this.view.refreshAdapter();
            return true;
        }
        if (name.equals("FontSize")) {
            // Goes through the same parser as the string form; for example, 14.0 becomes "14.0"
            // and then 14.0f.
            this.applyFontSize(String.valueOf(value));
            return true;
        }
        return super.setPropertyAsNumber(name, value);
    }


    @Override
    public boolean setPropertyAsString(String name, String value) {
        if (!this.isValidPropertyName(name)) {
            return false;
        }
        if (name.equals("BackgroundColor")) {
            this.setBackgroundColorString(value);
            return true;
        }
        if (name.equals("ForegroundColor")) {
            this.state.setTextColor(value);
            this.view.refreshAdapter();
            return true;
        }
        if (name.equals("SelectedValue")) {
            // The selectValue result, which is always true, is returned unchanged.
            return this.selectValue(value);
        }
        if (name.equals("FontSize")) {
            this.applyFontSize(value);
            return true;
        }
        if (name.equals("FontFamily")) {
            // Empty family names are ignored, but the call still reports success.
            if (!StringUtils.isEmpty(value) && this.state.textStyle.setFontFamily(value)) {
                this.view.refreshAdapter();
            }
            return true;
        }
        if (name.equals("Justification")) {
            // Returns false only for an item-based list with no items.
            return this.setJustification(value);
        }
        if (name.equals("SelectedRowBackgroundColor")) {
            this.state.setSelectedBackgroundColor(value);
            this.view.refreshAdapter();
            return true;
        }
        if (name.equals("SelectedRowForegroundColor")) {
            this.state.setSelectedTextColor(value);
            this.view.refreshAdapter();
            return true;
        }
        if (name.equals("HeaderBackgroundColor")) {
            this.state.setHighlightColor(value);
            // Header colours are applied to the header view directly, using the colour values the
            // TableItem resolved from the names.
            this.view.setHeaderBackgroundColor(this.state.getHighlightColor());
            return true;
        }
        if (name.equals("HeaderForegroundColor")) {
            this.state.setHighlightTextColor(value);
            this.view.setHeaderForegroundColor(this.state.getHighlightTextColor());
            return true;
        }
        return super.setPropertyAsString(name, value);
    }


    @Override
    protected void setLayoutHeight(int height) {
        super.setLayoutHeight(height);
        // The view is given the new height after the superclass has applied it to the layout.
        this.view.setListboxHeight(height);
    }
}
