/*
 * Binds a TextBox control to a DSIEditText and mirrors each applied property into a
 * TextFieldModel, so most getters read back from the model, while Text and InputSources are read
 * from the view. The constructor wires listeners only for the events the model registers
 * (KeyPress, GotFocus, LostFocus, Scanned, Changed), sets up the scanner button, then pushes the
 * control's initial values through applyInitialProperties. Later changes arrive by name through
 * setPropertyAsNumber and setPropertyAsString. Justification and vertical alignment share the
 * view's single gravity value, so each setter rebuilds gravity from both model fields. Font
 * changes go through the model's text style and resize the field via adjustHeight.
 */
package app.presenters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.chart.TextFieldModel;
import app.controls.TextBox;
import app.drawing.BarcodeScanner;
import app.drawing.ScannerManager;
import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.FormatTypeMapper;
import app.flow.Identifiable;
import app.flow.VerticalAlignment;

import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.MaxLengthInputFilter;
import com.brinetia.mobileclient.ui.TextStyle;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.DSIEditText;
import com.brinetia.mobileclient.ui.view.TextStyleUtils;

import util.ServiceRegistry;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

public class TextFieldPresenter extends Presenter {

	private final TextBox component;
	private DSIEditText view;
	private TextFieldModel model;

	private int minimumLines = 1;
	/**
	 * Once set, this is re-applied by setKeyboardType after every input type change.
	 */
	private boolean passwordMode = false;

	private final int inputKind = 3;
	/**
	 * These record whether the focus events were registered; one shared focus listener serves
	 * both.
	 */
	private boolean focusGained = false;
	private boolean focusLost = false;

	public TextFieldPresenter(TextBox component, DSIEditText view, ControlContext controlContext,
			Stack<Identifiable> panelScope, int screenIndex, BarcodeScanner scanner) {

		super(controlContext);
		this.component = component;
		this.view = view;
		// The 52 passed here matches the floor used in adjustHeight. The initial font size is the
		// view's current text size converted from pixels to sp.
		this.model = new TextFieldModel(component, screenIndex, 52,
			controlContext.getTypefaceProvider(), TextStyle.pxToSp(view.getTextSize(), view.getContext()));
		view.setTag(model);
		// apply initial property values
		model.borders = component.hasBorders();
		// Clears only the cap-characters flag and leaves the rest of the existing input type
		// intact.
		view.setInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		view.setScanOnly(component.getInputSources() == 3);
		if (model.addAttributeFrom("KeyPress", component, panelScope)) {
			view.setOnKeyPressListener(controlContext.getTextInputFilter());
		}
		focusLost = model.addAttribute("LostFocus", component);
		focusGained = model.addAttribute("GotFocus", component);
		if (focusGained || focusLost) {
			view.setOnFocusChangeListener(controlContext.getMemoFocusListener());
		}
		// The scanner is enabled only when both registry checks pass.
		if (ServiceRegistry.logger.isDataCollectionServiceInstalled()) {
			if (ScannerManager.isHoneywellAvailable()) {
				scanner.setEnabled(true);
			}
		}
		// addAttribute is on the left, so the Scanned attribute is registered even when input
		// sources is 3, which also shows the scan button.
		if (model.addAttribute("Scanned", component) || component.getInputSources() == 3) {
			view.setBarCodeButtonVisible(true);
			view.keyListening = true;
			view.setLaunchScannerOnClickListener(controlContext.getCancelClickListener());
			if (ServiceRegistry.logger.isDataWedgeInstalled()) {
				view.setDataWedgeListener(controlContext.getLabelFocusListener());
			}
		}
		if (model.addAttributeFrom("Changed", component, panelScope)) {
			view.setOnTextChangedListener(controlContext.getTextInputWatcher());
		}
		// Initial values are applied after the listeners are attached.
		applyInitialProperties();
		view.setInterceptKeys(false);
	}

	/**
	 * An empty value stores the marker "default" and tints white. Otherwise the color is parsed
	 * with white as the fallback. The tint multiplies into the existing background drawable; if
	 * that fails, the view gets a plain white background and the marker is reset to "default",
	 * which makes setBorders skip re-applying it.
	 */
	private void applyBackgroundColor(String value) {
		int backgroundColor = Color.WHITE;
		if (StringUtils.isEmpty(value)) {
			model.backgroundColor = "default";
		}
		else {
			backgroundColor = ColorUtils.parseColor(value, Color.WHITE);
			model.backgroundColor = value;
		}
		try {
			PorterDuffColorFilter filter = new PorterDuffColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
			view.getBackground().setColorFilter(filter);
		}
		catch (Exception e) {
			view.setBackgroundColor(Color.WHITE);
			model.backgroundColor = "default";
		}
	}

	/**
	 * The typeface is only replaced when the text style reports a change; the result is always
	 * true.
	 */
	protected boolean setBold(boolean newValue) {
		if (model.textStyle.setBold(newValue)) {
			view.setTypeface(model.textStyle.getTypeface());
		}
		return true;
	}

	/**
	 * Every formula runs even after a failure, because &= does not short-circuit.
	 */
	private boolean validateStyle(boolean hardReset) {
		boolean ok = true;
		ok &= applyStringFormula("Text");
		ok &= applyStringFormula("BackgroundColor");
		ok &= applyStringFormula("ForegroundColor");
		ok &= applyStringFormula("FontFamily");
		ok &= applyNumberFormula("FontSize");
		ok &= applyStringFormula("HintText");
		ok &= applyStringFormula("HintTextColor");
		ok &= applyStringFormula("BordersColor");
		ok &= applyNumberFormula("Alpha");
		return hardReset ? true : ok;
	}

	/**
	 * The order matters. setPassword runs before setKeyboardType so the keyboard setter can
	 * re-apply password mode. setJustification already re-applies the model's current vertical
	 * alignment, and the final setVerticalAlign then applies the control's own value. setText runs
	 * while model.readOnly still has its initial value.
	 */
	private void applyInitialProperties() {
		setText(component.text);
		setVisible(model.isVisible(control.getFormModel().isPortrait()));
		setEnabled(model.isEnabled(control.getFormModel().isPortrait()));
		setBordersThickness(component.borderThickness);
		setBorders(component.borders);
		validateStyle(false);
		setPassword(component.isPassword());
		setMultiline(component.isMultiline());
		setReadOnly(component.readOnly);
		setKeyboardType(component.getKeyboardTypes().getTypeName());
		// The control's alignment value is used directly as an index into the alignment names.
		setJustification(AlignmentNames.alignments[component.alignment]);
		if (component.maxLength > 0) {
			setMaximumLength(component.maxLength, true);
		}
		setBold(component.bold);
		setItalic(component.italic);
		setUnderline(component.underline);
		setVerticalAlign(component.verticalAlign);
	}

	@Override
	public Double getPropertyAsNumber(String name) {
		if (!isValidPropertyName(name)) {
			return new Double(0);
		}
		if (name.equals("Borders")) {
			return toDouble(model.borders);
		}
		else if (name.equals("ReadOnly")) {
			return toDouble(model.readOnly);
		}
		else if (name.equals("MaximumLength")) {
			return new Double(model.maxLength);
		}
		else if (name.equals("Password")) {
			return toDouble(model.password);
		}
		else if (name.equals("Multiline")) {
			return toDouble(model.multiline);
		}
		else if (name.equals("Bold")) {
			return toDouble(model.textStyle.isBold());
		}
		else if (name.equals("Italic")) {
			return toDouble(model.textStyle.isItalic());
		}
		else if (name.equals("Underline")) {
			return toDouble(model.textStyle.isUnderlined());
		}
		else {
			return super.getPropertyAsNumber(name);
		}
	}

	@Override
	public String getPropertyAsString(String name) {
		if (!isValidPropertyName(name)) {
			return null;
		}
		else if (name.equals("Text")) {
			// This reflects what the user typed, whereas model.text keeps the last value set
			// through setText.
			return view.getText();
		}
		else if (name.equals("HintText")) {
			return model.hintText;
		}
		else if (name.equals("HintTextColor")) {
			return model.hintTextColor;
		}
		else if (name.equals("FontFamily")) {
			return model.textStyle.getFontFamily();
		}
		else if (name.equals("FontSize")) {
			// The size is truncated, so 14.7 reads back as "14".
			return String.valueOf((int) model.textStyle.getSize());
		}
		else if (name.equals("Justification")) {
			return model.justification;
		}
		else if (name.equals("KeyboardType")) {
			return model.keyboardType;
		}
		else if (name.equals("InputSources")) {
			return view.getInputSource();
		}
		else if (name.equals("VerticalAlign")) {
			return model.verticalAlign;
		}
		else {
			return super.getPropertyAsString(name);
		}
	}

	private void setHintText(String text) {
		TextView editText = DSIEditText.getEditText(view);
		editText.setHint(text);
		model.hintText = text;
	}

	private void setHintTextColor(String value) {
		try {
			// An unparsable value falls back to light gray; if anything throws, the error is
			// logged and model.hintTextColor keeps its old value.
			int color = ColorUtils.parseColor(value, 0xFFD3D3D3);
			TextView editText = DSIEditText.getEditText(view);
			editText.setHintTextColor(color);
			model.hintTextColor = value;
		}
		catch (Exception e) {
			ServiceRegistry.logger.logError(1, "Can't parse color", e);
		}
	}

	protected boolean setForegroundColor(Integer foregroundColor) {
		// A null color means black text.
		view.setTextColor(foregroundColor == null ? Color.BLACK : foregroundColor);
		return true;
	}

	protected boolean setItalic(boolean newValue) {
		if (model.textStyle.setItalic(newValue)) {
			view.setTypeface(model.textStyle.getTypeface());
		}
		return true;
	}

	/**
	 * The new text inherits the bold, italic and underline flags detected on the text currently
	 * shown. For a read-only field, read-only is cleared around setText and then restored. The raw
	 * argument, which may be null, is stored in the model.
	 */
	protected boolean setText(String text) {
		String formText = view.getText();
		Spannable displayedText = TextStyleUtils.createStyledString(text == null ? "" : text,
			TextStyleUtils.buildStyleFlags(TextStyleUtils.isBold(formText),
				TextStyleUtils.isItalic(formText), TextStyleUtils.isUnderlined(formText)));
		if (model.readOnly) {
			setReadOnly(false);
			view.setText(displayedText);
			setReadOnly(true);
		}
		else {
			view.setText(displayedText);
		}
		model.text = text;
		return true;
	}

	protected boolean setFontFamily(String fontFamilyFileUri) {
		if (model.textStyle.setFontFamily(fontFamilyFileUri)) {
			view.setTypeface(model.textStyle.getTypeface());
			adjustHeight();
		}
		return true;
	}

	/**
	 * Empty or unparsable input becomes size 0, which is still passed to the text style. The
	 * numeric setter sends values such as "14.0", which parse to 14.0f. Height is only adjusted
	 * when the style accepts the size.
	 */
	protected boolean setFontSize(String value) {
		float size = 0.0f;
		if (value != null && value.length() > 0) {
			try {
				size = Float.parseFloat(value);
			}
			catch (Exception ignored) {
			}
		}
		if (model.textStyle.setSize(size)) {
			view.setTextSizeValue(model.textStyle.getSizeUnit(), model.textStyle.getSize());
			adjustHeight();
		}
		return true;
	}

	protected boolean setUnderline(boolean newValue) {
		if (model.textStyle.setUnderlined(newValue)) {
			// The current text is re-wrapped with the new underline state rather than re-styled
			// from model.text.
			view.setText(model.textStyle.underline(view.getText()));
		}
		return true;
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	protected BaseControl getControl() {
		return component;
	}

	@Override
	protected boolean setBordersColor(String value) {
		view.setBorderColor(ColorUtils.parseColor(value, Color.WHITE));
		model.borderColor = value;
		return true;
	}

	@Override
	protected boolean setBordersThickness(int newValue) {
		view.setBorderThickness(newValue);
		model.borderThickness = newValue;
		return true;
	}

	@Override
	protected final boolean setBorders(boolean newValue) {
		// A custom background is kept in the model by value, so it can be tinted again after the
		// border drawable changes.
		model.borders = newValue;
		if (newValue) {
			view.addBorder();
		}
		else {
			view.removeBorder();
		}
		// reapply a custom background color
		if (!model.backgroundColor.equals("default")) {
			applyBackgroundColor(model.backgroundColor);
		}
		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String name, Double value) {
		if (!isValidNumberProperty(name, value)) {
			return false;
		}
		if (name.equals("Borders")) {
			// Borders goes through toBoolean, while the other flags below are on only when the
			// value is exactly 1.0.
			return setBorders(toBoolean(value));
		}
		else if (name.equals("MaximumLength")) {
			// A value of 0 or less removes the length limit but is still stored as the maximum
			// length.
			setMaximumLength(value.intValue(), true);
			return true;
		}
		else if (name.equals("Password")) {
			setPassword(value == 1.0);
			return true;
		}
		else if (name.equals("Multiline")) {
			setMultiline(value == 1.0);
			return true;
		}
		else if (name.equals("ReadOnly")) {
			setReadOnly(value == 1.0);
			return true;
		}
		else if (name.equals("Bold")) {
			return setBold(value == 1.0);
		}
		else if (name.equals("Italic")) {
			return setItalic(value == 1.0);
		}
		else if (name.equals("Underline")) {
			return setUnderline(value == 1.0);
		}
		else if (name.equals("FontSize")) {
			return setFontSize(String.valueOf(value));
		}
		else {
			return super.setPropertyAsNumber(name, value);
		}
	}

	@Override
	public boolean setPropertyAsString(String name, String value) {
		if (!isValidPropertyName(name)) {
			return false;
		}
		else if (name.equals("HintText")) {
			setHintText(value);
			return true;
		}
		else if (name.equals("HintTextColor")) {
			setHintTextColor(value);
			return true;
		}
		else if (name.equals("BackgroundColor")) {
			applyBackgroundColor(value);
			return true;
		}
		else if (name.equals("ForegroundColor")) {
			// A color that fails to parse falls back to the String overload with null and records
			// "default".
			try {
				setForegroundColor(ColorUtils.parseColor(value, Color.BLACK));
				model.foregroundColor = value;
			}
			catch (Exception e) {
				setForegroundColor((String) null);
				model.foregroundColor = "default";
			}
			return true;
		}
		else if (name.equals("Text")) {
			return setText(value);
		}
		else if (name.equals("FontFamily")) {
			return setFontFamily(value);
		}
		else if (name.equals("FontSize")) {
			return setFontSize(value);
		}
		else if (name.equals("KeyboardType")) {
			return setKeyboardType(value);
		}
		else if (name.equals("Justification")) {
			return setJustification(value);
		}
		else if (name.equals("VerticalAlign")) {
			setVerticalAlign(value);
			return true;
		}
		else {
			return super.setPropertyAsString(name, value);
		}
	}

	/**
	 * Rebuilds the filter array without any existing MaxLengthInputFilter, so at most one is ever
	 * installed, and keeps the other filters in order. For example, [A, Max(10)] with 5 becomes
	 * [A, Max(5)]. When apply is false or the value is not positive, no limit remains.
	 */
	private void setMaximumLength(int newValue, boolean apply) {
		TextView editText = DSIEditText.getEditText(view);
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		for (InputFilter filter : editText.getFilters()) {
			if (!(filter instanceof MaxLengthInputFilter)) {
				filters.add(filter);
			}
		}
		if (apply && newValue > 0) {
			filters.add(new MaxLengthInputFilter(newValue));
		}
		InputFilter[] array = new InputFilter[filters.size()];
		filters.toArray(array);
		editText.setFilters(array);
		model.maxLength = newValue;
	}

	/**
	 * The needed height is the text height plus the view's vertical padding, with a floor of 52.
	 * For example, 40 plus 16 gives 56, while 30 plus 10 gives 52. updateHeight is always
	 * evaluated first, and the layout is only changed when the model accepts the height and it
	 * differs from the height read beforehand.
	 */
	private void adjustHeight() {
		int size = Math.max(52, Presenter.getTextHeight(model.textStyle.getTypeface(),
			model.textStyle.getScaledSize(view.getContext()))
				+ view.getVerticalPadding());
		int height = getHeight();
		if (model.updateHeight(size) && size != height) {
			setLayoutHeight(getHeight());
		}
	}

	/**
	 * Only focusability is toggled on the inner EditText; the filters are copied and set back
	 * unchanged.
	 */
	private void setReadOnly(boolean readOnly) {
		EditText editText = DSIEditText.getEditText(view);
		ArrayList<InputFilter> filters = new ArrayList<InputFilter>();
		for (InputFilter filter : editText.getFilters()) {
			filters.add(filter);
		}
		if (readOnly) {
			editText.setFocusable(false);
			editText.setFocusableInTouchMode(false);
		}
		else {
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
		}
		InputFilter[] array = new InputFilter[filters.size()];
		filters.toArray(array);
		editText.setFilters(array);
		model.readOnly = readOnly;
	}

	/**
	 * Toggles only the multi-line flag, keeping the other input type bits.
	 */
	private void setMultiline(boolean newValue) {
		TextView editText = DSIEditText.getEditText(view);
		int inputType = editText.getInputType();
		if (newValue) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		else {
			inputType &= ~InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editText.setInputType(inputType);
		model.multiline = newValue;
	}

	/**
	 * Only a true value reaches the view and passwordMode; false just updates the model, so
	 * passwordMode stays on once set.
	 */
	private void setPassword(boolean newValue) {
		TextView editText = DSIEditText.getEditText(view);
		if (newValue) {
			passwordMode = newValue;
			view.setPasswordModeOn(newValue);
		}
		model.password = newValue;
	}

	private boolean setKeyboardType(String keyboardTypes) {
		int inputType = view.getInputType();
		FormatTypeMapper ktm = new FormatTypeMapper(keyboardTypes);
		// A mapped input type of 2 gets the numeric key listener instead of setInputType. Password
		// mode is re-applied afterwards because changing the input type can reset it.
		if (ktm.applyFlags(inputType) == 2) {
			view.setNumericKeyListener();
		}
		else {
			view.setInputType(ktm.applyFlags(inputType));
		}
		view.setPasswordModeOn(passwordMode);
		model.keyboardType = ktm.getTypeName();
		return true;
	}

	/**
	 * Matching lowercases with Locale.US so the result does not depend on the device language. A
	 * value matching no alignment leaves the gravity as it was but is still stored.
	 * setVerticalAlign is then called because setGravity here replaces the whole gravity,
	 * including its vertical part.
	 */
	private boolean setJustification(String newValue) {

		if (newValue.toLowerCase(Locale.US)
			.equals(AlignmentNames.alignments[0])) {
			view.setGravity(Gravity.TOP | Gravity.LEFT);
		}
		else if (newValue.toLowerCase(Locale.US)
			.equals(AlignmentNames.alignments[2])) {
			view.setGravity(Gravity.CENTER);
		}
		else if (newValue.toLowerCase(Locale.US)
			.equals(AlignmentNames.alignments[1])) {
			view.setGravity(Gravity.TOP | Gravity.RIGHT);
		}

		model.justification = newValue.toLowerCase(Locale.US);
		setVerticalAlign(model.verticalAlign);
		return true;
	}

	/**
	 * Horizontal gravity comes from model.justification: alignments[2] gives center, alignments[1]
	 * gives right, and anything else gives left. The vertical part is chosen case-insensitively:
	 * positions[1] gives bottom, positions[2] gives center, and anything else gives top. For
	 * example, alignments[1] with positions[1] gives RIGHT|BOTTOM.
	 */
	private void setVerticalAlign(String newValue) {
		int hAlign = Gravity.LEFT;
		if (model.justification.equals(AlignmentNames.alignments[2])) {
			hAlign = Gravity.CENTER_HORIZONTAL;
		}
		else if (model.justification.equals(AlignmentNames.alignments[1])) {
			hAlign = Gravity.RIGHT;
		}
		if (newValue.equalsIgnoreCase(VerticalAlignment.positions[1])) {
			view.setGravity(hAlign | Gravity.BOTTOM);
		}
		else if (newValue.equalsIgnoreCase(VerticalAlignment.positions[2])) {
			view.setGravity(hAlign | Gravity.CENTER_VERTICAL);
		}
		else {
			view.setGravity(hAlign | Gravity.TOP);
		}
		model.verticalAlign = newValue;
	}

}
