/*
 * Binds a form check box definition to a DSICheckBox view and keeps the view, its model and the
 * script property interface in step. The constructor sets the initial checked state and wires the
 * Changed event. It then applies text style, visibility, justification and borders, and runs the
 * property formulas once. After construction, scripts read and write Checked as a number through
 * getPropertyAsNumber and setPropertyAsNumber. Other property names go to the TextPresenter base.
 */
package app.presenters;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;

import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.presenter.TextPresenter;
import com.brinetia.mobileclient.ui.view.DSICheckBox;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;
import com.brinetia.mobileclient.ui.view.ControlContext;

import app.chart.ControlModel;

import app.controls.EventDef;
import app.controls.FormCheckBox;

import app.flow.BaseControl;

import app.image.ImageResolver;

public class CheckBoxPresenter extends TextPresenter<ControlModel> {
    private DSICheckBox checkBox;
    private FormCheckBox definition;

    public CheckBoxPresenter(FormCheckBox control, DSICheckBox checkBox, ControlContext controller,
            int id) {
        super(controller, checkBox, control, id);
        definition = control;
        this.checkBox = checkBox;
        // Storing the model as the view's tag lets code that holds only the view reach this
        // control's model.
        checkBox.setTag(model);

        // The checked state is set before the listener is attached, so the initial value does not
        // raise Changed.
        setChecked(control.getChecked());

        // Resolve control events.
        final int eventCount = control.events.size();
        // Only events named Changed are wired. The controller's shared checked-change listener is
        // attached only when addAttribute reports that the event was registered.
        for (int i = 0; i < eventCount; i++) {
            final EventDef ev = control.events.get(i);
            if (ev.name.equals("Changed")) {
                if (model.addAttribute(ev.name, control))
                    checkBox.setOnCheckedChangeListener(controller.getCheckedChangeListener());
            }
        }

        // The styled string starts empty and carries only the definition's bold, italic and
        // underline flags; the Text formula applied by validateProperties can fill in the content.
        checkBox.setText(TextStyleUtils.createStyledString("",TextStyleUtils.buildStyleFlags(control.getBold(), control.getItalic(), control.getUnderline())));
        setVisible(model.isVisible(controller.getFormModel().isPortrait()));
        // Vertical centring is always combined with the defined horizontal justification, matching
        // what setGravity enforces for later changes.
        setJustificationValue(Gravity.CENTER_VERTICAL | control.getJustification());
        model.borders = control.borders;

        setBordersThickness(control.borderThickness);
        setBorders(control.borders);

        // Passing true makes the call return true whatever the formulas report, so construction
        // goes on even when a formula does not apply.
        validateProperties(true);

    }

    @Override
    protected ControlModel createModel(BaseControl control, int id,
            ImageResolver<Typeface> typefaceProvider, float maxFontSize) {
        return new ControlModel(control, id, typefaceProvider, maxFontSize);
    }
    
    @Override
    protected final boolean setGravity(int gravityFlags) {
        // OR-ing CENTER_VERTICAL into every gravity change keeps the text vertically centred
        // whatever flags callers pass. Because the method is final, subclasses cannot drop this.
        return super.setGravity(gravityFlags | Gravity.CENTER_VERTICAL);
    }

    @Override
    public boolean setPropertyAsNumber(String propertyName, Double value) {
        // Invalid names or values return false before anything changes. Checked is converted with
        // Presenter.toBoolean, and other valid names go to the base class.
        if (!isValidNumberProperty(propertyName, value)) return false;
        if (propertyName.equals("Checked")) {
        	setChecked(Presenter.toBoolean(value));
            return true;
        } else {
            return super.setPropertyAsNumber(propertyName, value);
        }
    }

    private boolean isChecked() {
        return checkBox.isChecked();
    }

    private void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    @Override
    public Double getPropertyAsNumber(String propertyName) {
        // Unknown names yield 0.0. Checked reads the live view state, so it reflects user taps as
        // well as script writes.
        if (!isValidPropertyName(propertyName)) return 0.0;
        if (propertyName.equals("Checked")) {
            return Presenter.toDouble(isChecked());
        } else {
            return super.getPropertyAsNumber(propertyName);
        }
    }

    /**
     * Applies the formulas of the local properties of this check box.
     * 
     * @return true when only checking, otherwise whether all properties were applied
     */
    private boolean validateProperties(boolean checkingOnly) {
        // The non-short-circuit & makes every formula run even after one fails. With checkingOnly
        // false, the combined result tells whether all seven applied.
        boolean result = true;
        result = result & applyStringFormula("Text");
        result = result & applyStringFormula("BackgroundColor");
        result = result & applyStringFormula("ForegroundColor");
        result = result & applyStringFormula("FontFamily");
        result = result & applyNumberFormula("FontSize");
        result = result & applyStringFormula("BordersColor");
        result = result & applyNumberFormula("Alpha");
        return checkingOnly ? true : result;
    }

    @Override
    protected boolean hasBorders() {
        return model.borders;
    }
    
    @Override
    protected final BaseControl getControl() {
        return definition;
    }

    @Override
    protected boolean setBordersThickness(int i) {
        // The thickness doubles as left padding, so a thickness of 3 shifts the content 3 pixels
        // right, by the width of the border.
        checkBox.setBorderThickness(i);
        model.borderThickness = i;
        checkBox.setPadding(i, 0, 0, 0);
        return true;
    }
    
    @Override
    protected boolean setBordersColor(String color) {
        // A colour string that ColorUtils cannot parse falls back to white. The raw string is
        // still kept in the model.
        checkBox.setBorderColor(ColorUtils.parseColor(color, Color.WHITE));
        model.borderColor = color;
        return true;
    }
    
    @Override
    protected boolean setBorders(boolean borders) {
        // hasBorders reads this model flag, so it follows the last call here.
        model.borders = borders;
        if (borders) {
            checkBox.showBorder();
        } else {
            checkBox.hideBorder();
        }
        return true;
    }
}
