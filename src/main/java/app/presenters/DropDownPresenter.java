/*
 * Drives a spinner drop-down list whose items come from either the definition's static items or a
 * data source. The items feed a filterable adapter that is styled from a ListItem model and kept
 * in step with script properties. The constructor reads a default text size from the theme,
 * registers KeyPress and Changed events, loads items and applies style formulas. It then installs
 * the adapter and the initial selection. Style setters update the model and the adapter and then
 * notify the spinner. refreshControl remembers the selected position, reloads the items and
 * restores it.
 */
package app.presenters;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.View;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.BorderedSpinner;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.FilterableListAdapter;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import app.chart.ListItem;

import app.controls.DropDownListControl;

import flow.UserAction;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.FormulaField;
import app.flow.Identifiable;

import app.listdata.ListData;

import util.ServiceRegistry;
import util.StringUtils;

public class DropDownPresenter extends Presenter {
    private BorderedSpinner dropDown;
    private DropDownListControl definition;
    private ListItem model;

    public DropDownPresenter(DropDownListControl control,
            BorderedSpinner dropDown, ControlContext controller, Stack<Identifiable> createContext,
            int id) {
        super(controller);

        this.dropDown = dropDown;

        this.definition = control;

        // 28 px is kept when the theme lookup returns nothing or throws. The pixel size is
        // converted to sp before it reaches the model.
        int textSize = 28;
        try {
            TypedArray a = dropDown
                    .getContext()
                    .getTheme()
                    .obtainStyledAttributes(
                            android.R.style.TextAppearance_Widget_DropDownHint,
                            new int[] { android.R.attr.textSize });
            if (a != null) {
                textSize = a.getDimensionPixelSize(0, 28);
                // The TypedArray is recycled only after the size has been read from it.
                a.recycle();
            }
        } catch (Exception ignored) {
        }
        model = new ListItem(control, id, controller.getTypefaceProvider(), TextStyle.pxToSp(
                textSize, dropDown.getContext()));
        dropDown.setTag(model);
        // Focus in touch mode follows whatever focusable state the view already has.
        dropDown.setFocusableInTouchMode(dropDown.isFocusable());

        // KeyPress is resolved with the creation stack, while Changed is resolved from the control
        // alone. Each listener is attached only when its event is registered.
        if (model.addAttributeFrom("KeyPress", control, createContext))
            dropDown.setOnKeyListener(controller.getKeyListener());

        if (model.addAttribute("Changed", control))
            dropDown.setOnItemSelectedListener(controller
                    .getItemSelectedListener());

        loadItems();
        updateFontStyle();

        // The justification index is resolved to a name before the adapter is styled with it.
        model.justification = AlignmentNames.alignments[control.justification];
        model.adapter.setStyle(model.textStyle, model.foregroundColor,
                model.backgroundColor, model.justification);
        dropDown.setAdapter(model.adapter);
        dropDown.setTag(model);
        // selectedIndex was settled by loadItems above.
        dropDown.setSelection(model.selectedIndex);

        setVisible(model.isVisible(controller.getFormModel().isPortrait()));
        setEnabled(model.isEnabled(controller.getFormModel().isPortrait()));
        
        setBordersThickness(control.borderThickness);
        setBorders(control.borders);
    }

    private void selectItem(String value) {
        // An unknown value selects the first row when the list has any, and sets selectedIndex to
        // 0 even when the list is empty. A known key selects its own index.
        int i = model.data.indexOfKey(value);
        if (i == -1) {
            if (model.toList().size() >= 1)
                dropDown.setSelection(0);
            model.selectedIndex = 0;
        } else {
            dropDown.setSelection(i);
            model.selectedIndex = i;
        }
    }

    private boolean refreshItems() {
        // Style formulas run even when loading fails, but the adapter is restyled and installed
        // only after a successful load.
        boolean loaded = loadItems();
        updateFontStyle();
        if (loaded) {
            model.adapter.setStyle(model.textStyle, model.foregroundColor,
                    model.backgroundColor, model.justification);
            dropDown.setAdapter(model.adapter);
        }
        return loaded;
    }

    private boolean updateFontStyle() {
        // The foreground is reset to black before the formulas run, so a colour from an earlier
        // run lasts only if the ForegroundColor formula sets it again.
        model.foregroundColor = "#000000";
        boolean result = true;
        result = result & applyNumberFormula("FontSize");
        result = result & applyStringFormula("FontFamily");
        result = result & applyStringFormula("BackgroundColor");
        result = result & applyStringFormula("ForegroundColor");
        result = result & applyStringFormula("BordersColor");
        // Bold, italic and underline are taken from the definition on every call, replacing values
        // set earlier through properties.
        model.textStyle.setBold(definition.bold);
        model.textStyle.setItalic(definition.italic);
        model.textStyle.setUnderlined(definition.underline);
        // The non-short-circuit & makes every formula run, including Alpha, even after an earlier
        // one fails.
        return result & applyNumberFormula("Alpha");
    }

    private boolean loadItems() {
        List<String> keys = new ArrayList<String>();

        // The key list is registered in the control session while still empty and filled further
        // down, so the registered list ends up holding every item key. It stays empty when loading
        // fails.
        control.getControlSession().controlIds.put(definition.id, keys);
        ListData listData;
        // Without a data source path the static items are used. Otherwise a single formula field
        // carries the definition's text result as its current value into the data source query.
        if (StringUtils.isEmpty(definition.dataSourcePath)) {
            listData = ListData.createFromItems(definition.items);
        } else {
            FormulaField ff = new FormulaField();
            ff.currentValue = definition.textResult;
            ArrayList<FormulaField> formulas = new ArrayList<FormulaField>(1);
            formulas.add(ff);
            listData = ListData
                    .createFromDataSource(definition.dataSourcePath,
                            definition.statusCharacterResult.ref,
                            definition.recordFilterResult.ref,
                            definition.valueResult.ref, formulas, null);
        }
        // A null result leaves the previous data and adapter in place.
        if (listData == null)
            return false;
        this.model.data = listData;

        model.adapter = new FilterableListAdapter<>(AppMain.appContext,
                R.layout.dsi_spinnerlayout, model.toList());
        model.adapter.setDropDownResource(
                android.R.layout.simple_spinner_dropdown_item);

        // Each row contributes the value of its column 0 as its key.
        int size = listData.getItemCount(0);
        for (int i = 0; i < size; i++) {
            keys.add(listData.getItem(i, 0).getValue(0));
        }

        String selectedValue = UserAction
                .unquote(definition.selectedValue);

        // Only a selected value that is missing from the data resets selectedIndex to 0. When the
        // value is found, selectedIndex keeps its previous value.
        if (listData.indexOfKey(selectedValue) == -1)
            model.selectedIndex = 0;
        return true;
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("Bold")) {
            return toDouble(model.textStyle.isBold());
        } else if (propertyName.equals("Italic")) {
            return toDouble(model.textStyle.isItalic());
        } else if (propertyName.equals("Underline")) {
            return toDouble(model.textStyle.isUnderlined());
        } else if (propertyName.equals("FontSize")) {
            return (double) model.textStyle.getSize();
        } else {
            return super.getPropertyAsNumber(propertyName);
        }
    }

    @Override
    public boolean setPropertyAsNumber(String propertyName, Double value) {
        // Names are not checked here, unlike in the getter. Bold, Italic and Underline treat any
        // non-zero value as true and notify the spinner only when the style setter returns true.
        if (propertyName.equals("Bold")) {
            if (model.textStyle.setBold(value != 0))
                dropDown.notifyAdapterChanged();
            return true;
        } else if (propertyName.equals("Italic")) {
            if (model.textStyle.setItalic(value != 0))
                dropDown.notifyAdapterChanged();
            return true;
        } else if (propertyName.equals("Underline")) {
            if (model.textStyle.setUnderlined(value != 0))
                dropDown.notifyAdapterChanged();
            return true;
        } else if (propertyName.equals("HasFocus")) {
            // Any value requests focus; none removes it.
            dropDown.requestFocusFromTouch();
            return true;
        } else if (propertyName.equals("FontSize")) {
            // Errors from setSize are swallowed and the call still reports success.
            try {
                if (model.textStyle.setSize(value.floatValue()))
                    dropDown.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        } else if (propertyName.equals("Borders")) {
            return setBorders(Presenter.toBoolean(value));
        } else {
            return super.setPropertyAsNumber(propertyName, value);
        }
    }

    @Override
    public boolean setPropertyAsString(String propertyName, String value) {
        // SelectedValue looks the value up as a key through selectItem.
        if (propertyName.equals("SelectedValue")) {
            selectItem(value);
            return true;
        } else if (propertyName.equals("FontSize")) {
            if (value != null && value.length() > 0) {
                // An unparseable string leaves v at 0, and that 0 is still passed to setSize.
                float v = 0;
                try {
                    v = Float.parseFloat(value);
                } catch (Exception ignored) {
                }
                if (model.textStyle.setSize(v))
                    dropDown.notifyAdapterChanged();
            }
            return true;
        } else if (propertyName.equals("FontFamily")) {
            try {
                if (model.textStyle.setFontFamily(value))
                    dropDown.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        } else if (propertyName.equals("BackgroundColor")) {
            setBackgroundColorString(value);
            return true;
        } else if (propertyName.equals("ForegroundColor")) {
            try {
                // The colour is stored in both the model and the adapter, and then the rows are
                // redrawn.
                model.foregroundColor = value;
                model.adapter.textColor = value;
                dropDown.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        } else if (propertyName.equals("Justification")) {
            try {
                model.justification = value;
                model.adapter.gravity = value;
                dropDown.notifyAdapterChanged();
            } catch (Exception ignored) {
            }
            return true;
        } else {
            return super.setPropertyAsString(propertyName, value);
        }
    }

    @Override
    public String getPropertyAsString(String propertyName) {
        if (propertyName.equals("SelectedValue")) {
            // Returns an empty string when nothing is selected (position below 0) or no data is
            // loaded. Otherwise it returns the value of the row at the spinner's current position.
            if (dropDown.getSelectedItemPosition() < 0)
                return "";
            if (model.data == null)
                return "";
            return model.data.getItem(dropDown.getSelectedItemPosition(),
                    0).getValue();
        } else if (propertyName.equals("FontFamily")) {
            return model.textStyle.getFontFamily();
        } else if (propertyName.equals("FontSize")) {
            return String.valueOf(model.textStyle.getSize());
        } else if (propertyName.equals("Justification")) {
            return String.valueOf(model.justification);
        } else {
            return super.getPropertyAsString(propertyName);
        }
    }

    @Override
    public View getView() {
        return dropDown;
    }
    
    @Override
    protected boolean hasBorders() {
        return model.borders;
    }

    @Override
    protected BaseControl getControl() {
        return definition;
    }

    @Override
    protected void setBackgroundColorString(String backgroundString) {
        try {
            // The background goes into both the model and the adapter, and any failure is
            // swallowed.
            model.backgroundColor = backgroundString;
            model.adapter.backgroundColor = backgroundString;
            dropDown.notifyAdapterChanged();
        } catch (Exception ignored) {
        }
    }
    
    @Override
    protected boolean setBordersColor(String color) {
        // An unparseable colour falls back to transparent, while the raw string is kept in the
        // model.
        dropDown.setBorderColor(ColorUtils.parseColor(color, Color.TRANSPARENT));
        model.borderColor = color;
        return true;
    }
    
    @Override
    public boolean refreshControl(boolean postRefreshEvent) {
        try {
            // The current position is stored first so it can be restored after the reload.
            // loadItems may reset it to 0 when the definition's selected value is missing from the
            // new data. Any exception is logged and reported as false.
            model.selectedIndex = dropDown.getSelectedItemPosition();
            if (refreshItems()) {
                dropDown.notifyAdapterChanged();
                dropDown.setSelection(model.selectedIndex);
            } else {
                return false;
            }
        } catch (Exception e) {
            ServiceRegistry.logger.logError(1, "Error in refreshControl of DropDownList Presenter ", e);
            return false;
        }
        return true;
    }

    @Override
    protected boolean setBordersThickness(int i) {
        dropDown.setBorderThickness(i);
        model.borderThickness = i;
        return true;
    }
    
    @Override
    protected final boolean setBorders(boolean borders) {
        model.borders = borders;
        if (borders) {
            dropDown.showBorder();
        } else {
            dropDown.hideBorder();
        }
        return true;
    }
}
