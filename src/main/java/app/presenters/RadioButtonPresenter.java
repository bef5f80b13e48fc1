/*
 * Presents a RadioButton2 as a DSIRadioButton on top of TextPresenter, with a ControlModel as the
 * shared state and the view's tag. Formulas for text, colors, font, border color and alpha are
 * applied at construction and on every refresh. Selected maps to the checked state, and border
 * visibility is kept in model.visible.
 */
package app.presenters;

import android.graphics.Typeface;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.presenter.TextPresenter;
import com.brinetia.mobileclient.ui.view.DSIRadioButton;
import com.brinetia.mobileclient.ui.view.ControlContext;

import app.chart.ControlModel;
import app.controls.RadioButton2;
import app.flow.BaseControl;
import app.image.ImageResolver;

public class RadioButtonPresenter extends TextPresenter<ControlModel> {

	private RadioButton2 radioButton;
	private DSIRadioButton checkBox;

	public RadioButtonPresenter(RadioButton2 radioButton, ControlContext mad, int stamp) {
		super(mad, new DSIRadioButton(AppMain.appContext), radioButton, stamp);
		this.radioButton = radioButton;

		this.checkBox = (DSIRadioButton)this.getView();

		this.checkBox.setTag(this.model);

		this.applyProperties(true);
		// The initial check is set before the listener is attached below, and the listener is
		// attached only when the Selected attribute is registered.
		this.checkBox.setChecked(radioButton.selected);

		if (this.model.addAttribute("Selected", radioButton))
			this.checkBox.setOnCheckedChangeListener(mad.getCheckedChangeListener());

		this.setBordersThickness(radioButton.borderThickness);
		this.setBorders(radioButton.borders);
		this.setVisible(this.model.isVisible(mad.getFormModel().isDesignMode()));
	}

	private boolean applyProperties(boolean defer) {
		boolean result = true;
		boolean valueSet;

		valueSet = this.applyStringFormula("Text");
		result &= valueSet;

		valueSet = this.applyStringFormula("BackgroundColor");
		result &= valueSet;

		valueSet = this.applyStringFormula("ForegroundColor");
		result &= valueSet;

		valueSet = this.applyStringFormula("FontFamily");
		result &= valueSet;

		valueSet = this.applyNumberFormula("FontSize");
		result &= valueSet;

		valueSet = this.applyStringFormula("BordersColor");
		result &= valueSet;

		valueSet = this.applyNumberFormula("Alpha");
		result &= valueSet;

		// With defer true, the result is true even if a formula failed. Both callers pass true, so
		// refreshControl always returns true.
		return defer? true: result;
	}

	@Override
	protected ControlModel createModel(BaseControl control, int stamp, ImageResolver<Typeface> typeFaceProvider, float defaultFontSize) {
		return new ControlModel(control, stamp, typeFaceProvider, defaultFontSize);
	}

	@Override
	public Double getPropertyAsNumber(String propertyName) {
		if (propertyName.equals("Selected")) {
			return Presenter.toDouble(this.checkBox.isChecked());
		}
		else
			return super.getPropertyAsNumber(propertyName);
	}

	@Override
	protected boolean hasBorders() {
		// model.visible is the border flag written by setBorders.
		return this.model.visible;
	}

	@Override
	protected BaseControl getControl() {
		return this.radioButton;
	}


	@Override
	protected boolean setBordersColor(String colorString) {
		// Parses the color with -1 as parseColor's second argument and keeps the raw text in
		// model.format.
		this.checkBox.setBorderColor(ColorUtils.parseColor(colorString, -1));
		this.model.format = colorString;
		return true;
	}

	@Override
	public boolean refreshControl(boolean v) {
		return this.applyProperties(true);
	}

	@Override
	protected boolean setBorders(boolean v) {
		this.model.visible = v;
		if (v)
			this.checkBox.showBorder();
		else
			this.checkBox.hideBorder();

		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String propertyName, Double newValue) {
		if (propertyName.equals("Selected")) {
			// Presenter.toBoolean converts the number, and true is returned without consulting the
			// base class.
			this.checkBox.setChecked(Presenter.toBoolean(newValue));
			return true;
		}

		return super.setPropertyAsNumber(propertyName, newValue);
	}

	@Override
	protected boolean setBordersThickness(int thickness) {
		this.checkBox.setBorderThickness(thickness);
		// The thickness is also kept in model.precision.
		this.model.precision = thickness;

		return true;
	}
}
