/*
 * Binds a SignatureEntry control to a rounded-border image view and keeps the signature as lists
 * of row/column cells (one list per stroke) in the control session's controlRows map under the
 * component id. The constructor seeds that map with no strokes, stores the precision in
 * controlHeights, and applies visibility, borders and style. Reading "Signature" serializes the
 * stored strokes to text; writing it parses the text back into the map, redraws the bitmap and
 * registers a "Changed" listener when the model has that attribute. Precision and Borders are
 * handled here as numeric properties, and every other name falls through to Presenter.
 */
package app.presenters;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import app.chart.ScreenTag;
import app.controls.SignatureEntry;
import app.drawing.MapImageRenderer;
import app.flow.BaseControl;
import app.flow.Identifiable;
import app.language.LanguageManager;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.ui.ColorUtils;
import com.brinetia.mobileclient.ui.presenter.Presenter;
import com.brinetia.mobileclient.ui.view.ControlContext;
import com.brinetia.mobileclient.ui.view.RoundedBorderImageView;

import util.StringUtils;

import session.CachedValue;
import session.CellInfo;
import session.ClientSession;
import session.Field2;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class SignaturePresenter extends Presenter {

	SignatureEntry component;
	ScreenTag model = null;
	RoundedBorderImageView view;

	public SignaturePresenter(SignatureEntry signature, RoundedBorderImageView view,
			ControlContext controlContext, Stack<Identifiable> panelScope, int screenIndex) {

		super(controlContext);
		this.component = signature;
		this.view = view;

		// The model is filled in (Changed flag, precision) before it is attached to the view as
		// its tag at the end of this block.
		model = new ScreenTag(signature, screenIndex);
		view.setOnClickListener(controlContext.getNextClickListener());
		if (model.addAttributeFrom("Changed", signature, panelScope)) {
			model.changed = true;
		}
		model.precision = signature.precision;
		view.setTag(model);

		// Seeds an empty stroke list so that buildSignatureString finds a list with no strokes
		// before any signature has been parsed.
		controlContext.getControlSession().controlRows.put(component.id, new ArrayList<ArrayList<CellInfo>>());
		controlContext.getControlSession().controlHeights.put(component.id, signature.precision);
		setVisible(model.isVisible(controlContext.getFormModel().isPortrait()));
		setBordersThickness(signature.borderThickness);
		setBorders2(signature.borders);
		validateStyle(true);
		view.setBackgroundColor(Color.BLACK);
	}

	/**
	 * Output is a size header built from the model's height and left for the current orientation,
	 * then one ';'-prefixed section per stroke with "row:col" cells joined by ','. For example,
	 * height 100, left 20 and one stroke of cells (1,2),(3,4) give "100x20;1:2,3:4". Because the
	 * header is written first, the length check always adds the ';'. Each stroke must hold at
	 * least one cell, since its first cell is read without a check.
	 */
	private String buildSignatureString() {
		ArrayList<ArrayList<CellInfo>> sections = control.getControlSession().controlRows.get(component.id);
		StringBuilder serializedString = new StringBuilder();
		serializedString.append(String.format("%sx%s", model.getHeight(control.getFormModel()
			.isPortrait()), model.getLeft(control.getFormModel().isPortrait())));
		for (int i = 0; i < sections.size(); i++) {
			List<CellInfo> section = sections.get(i);
			if (serializedString.length() > 0) serializedString.append(';');
			serializedString.append(String.format("%s:%s", section.get(0).row, section.get(0).column));
			for (int j = 1; j < section.size(); j++) {
				serializedString.append(String.format(",%s:%s", section.get(j).row, section.get(j).column));
			}
		}
		return serializedString.toString();
	}

	@Override
	protected BaseControl getControl() {
		return component;
	}

	@Override
	public Double getPropertyAsNumber(String name) {
		// Unknown names read as 0 rather than reaching the base class.
		if (!isValidPropertyName(name)) {
			return new Double(0);
		}
		if (name.equals("Borders")) {
			return toDouble(model.borders);
		}
		else if (name.equals("Precision")) {
			return new Double(model.precision);
		}
		return super.getPropertyAsNumber(name);
	}

	@Override
	public String getPropertyAsString(String name) {
		if (!isValidPropertyName(name)) {
			return null;
		}
		else if (name.equals("Signature")) {
			return buildSignatureString();
		}
		return super.getPropertyAsString(name);
	}

	@Override
	public View getView() {
		return view;
	}

	@Override
	protected boolean setBordersColor(String value) {
		view.setBorderColor(ColorUtils.parseColor(value, Color.WHITE));
		model.borderColor = value;
		return true;
	}

	/**
	 * The &= operator does not short-circuit, so both formulas run even if the first fails; with
	 * hardReset set, the result is always true.
	 */
	private boolean validateStyle(boolean hardReset) {
		boolean ok = true;
		ok &= applyStringFormula("BordersColor");
		ok &= applyNumberFormula("Alpha");
		return hardReset ? true : ok;
	}

	/**
	 * Only whole values 1 to 9 are stored, after truncation: 3.9 becomes 3 and is kept, while 12.7
	 * becomes 12 and is ignored. The method returns true either way. controlHeights and the model
	 * are updated together so they stay in step.
	 */
	private boolean setPrecision(Double newValue) {
		// check range and don't set if out of range
		int precision = newValue.intValue();
		if (precision >= 1 && precision < 10) {
			control.getControlSession().controlHeights.put(component.id, precision);
			model.precision = precision;
		}
		return true;
	}

	@Override
	public boolean setPropertyAsNumber(String name, Double value) {
		if (!isValidNumberProperty(name, value)) {
			return false;
		}
		if (name.equals("Borders")) {
			// Only exactly 1.0 shows the border; any other value, such as 0.5, hides it.
			setBorders2(value == 1.0);
			return true;
		}
		else if (name.equals("Precision")) {
			return setPrecision(value);
		}
		return super.setPropertyAsNumber(name, value);
	}

	/**
	 * Builds the strokes in a new list and only replaces the session entry once every cell has
	 * parsed, so a failure leaves the previous strokes in place. For example, "100x20;1:2,3:4"
	 * yields one stroke [(1,2),(3,4)]. A cell without ':' only shows a message, while a number
	 * that fails to parse also sets the controller's signatureError flag.
	 */
	private boolean parseSignature(String value) {
		ArrayList<ArrayList<CellInfo>> cells = new ArrayList<ArrayList<CellInfo>>();
		String[] sections = StringUtils.split(value, ';');
		for (int i = 0; i < sections.length; i++) {
			String section = sections[i];
			// skip empty parts and the size header
			if (StringUtils.isEmpty(section)) {
				continue;
			}
			// Any section containing 'x' is taken as the size header and skipped, wherever it
			// appears in the string.
			if (section.contains("x")) {
				continue;
			}
			ArrayList<CellInfo> stroke = new ArrayList<CellInfo>();
			String[] strokeCells = StringUtils.split(section, ',');
			for (int j = 0; j < strokeCells.length; j++) {
				String strokeCell = strokeCells[j];
				int index = strokeCell.indexOf(':');
				if (index == -1) {
					// invalid sequence
					AppMain.controller.showMessage(LanguageManager.getMainString("InvalidSignatureData"));
					return false;
				}
				try {
					// index is incremented after it is passed, so the row comes from the text
					// before the colon and the column from the character after it.
					int row = Integer.valueOf(StringUtils.substringLength(strokeCell, 0, index++));
					int column = Integer.valueOf(strokeCell.substring(index));
					stroke.add(new CellInfo(row, column));
				}
				catch (Exception e) {
					AppMain.controller.showMessage(LanguageManager.getMainString("InvalidSignatureData"));
					AppMain.controller.signatureError = true;
					return false;
				}
			}
			cells.add(stroke);
		}
		// The new strokes must be stored before renderSignature runs, because rendering reads the
		// component's signature afresh.
		control.getControlSession().controlRows.put(component.id, cells);
		renderSignature();
		// The Changed listener is added on every successful parse when the model has that
		// attribute, including a parse that sets the same strokes again.
		if (model.changed) {
			control.addListener(new Field2(model.id, "Changed"));
		}
		return true;
	}

	/**
	 * Keeps the model flag and the view's border visibility set together.
	 */
	private void setBorders2(boolean newValue) {
		model.borders = newValue;
		view.setBorderVisible(newValue);
	}

	@Override
	public boolean setPropertyAsString(String name, String value) {

		if (!isValidPropertyName(name)) {
			return false;
		}
		else if (name.equals("Signature")) {
			if (!parseSignature(value)) {
				return false;
			}
			return true;
		}
		return super.setPropertyAsString(name, value);
	}

	@Override
	protected boolean setBordersThickness(int newValue) {
		view.setBorderThickness(newValue);
		model.borderThickness = newValue;
		return true;
	}

	// beware; this swallows exceptions!
	public void renderSignature() {
		// Draws from component.buildDefaultSignature rather than from controlRows directly, and
		// returns quietly when that gives null. The first ';' section is split on 'x' into width
		// then height. For example, "100x20" gives width 100 and height 20. A missing or malformed
		// header leaves both at 0, so nothing is drawn and the view keeps its previous bitmap.
		ClientSession session = AppMain.controller;
		CachedValue value = component.buildDefaultSignature(session);
		if (value == null) {
			return;
		}
		try {
			String[] xValueParts = StringUtils.split(value.signature, ';');
			// dimensions
			int width = 0;
			int height = 0;
			// read dimensions
			if (xValueParts[0].length() > 0) {
				String[] dims = StringUtils.split(xValueParts[0], 'x');
				if (dims.length == 2) {
					try {
						width = Integer.valueOf(dims[0]);
						height = Integer.valueOf(dims[1]);
					}
					catch (Exception e) {
						width = height = 0;
					}
				}
			}
			if (height > 0 && width > 0) {
				// The screen density is passed so the renderer can scale the strokes to device
				// pixels.
				double densityScaleFactor = AppMain.getScreenMetrics().density;
				Bitmap b = MapImageRenderer.render(xValueParts, value.data1, value.data2, Color.BLACK,
					Color.WHITE, false, densityScaleFactor);
				// The bitmap is kept on the model as well as shown in the view.
				model.cachedBitmap = b;
				view.setImageBitmap(b);
				view.invalidate();
			}
		}
		catch (Exception e) {
			// Any other failure while rendering becomes an "UnanticipatedError" message containing
			// the exception text, and is not rethrown.
			session.showMessage(StringUtils.formatWithString(
				LanguageManager.getMainString("UnanticipatedError"), e.toString()));
			return;
		}
	}

}
