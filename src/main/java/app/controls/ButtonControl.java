package app.controls;

import java.util.ArrayList;

import app.flow.AlignmentNames;
import app.flow.BaseControl;
import app.flow.VerticalAlignment;
import app.language.LanguageManager;
import flow.UserAction;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

/**
 * Button control. Its Text and ImageSource are formulas, compiled in validate and evaluated in
 * evaluateFormulas. Its default event is Click; a Press action may be defined as well.
 */
public final class ButtonControl extends BaseControl {
	public String text = "";
	public String imageSourceFormula = "";
	public String justification = AlignmentNames.alignments[2];
	public String verticalAlign = VerticalAlignment.positions[2];
	public boolean lockAspectRatio = false;

	private RefHolder textResult = new RefHolder();
	private RefHolder imageSourceResult = new RefHolder();

	public ButtonControl() {
		super();
		properties.add(new PropertyDef("Text", 6, 0));
		properties.add(new PropertyDef("ImageSource", 6, 0));
		properties.add(new PropertyDef("Justification", 7, 0));
		properties.add(new PropertyDef("VerticalAlign", 1, 0));
		properties.add(new PropertyDef("LockAspectRatio", 3, 0));
		events.add(new EventDef("Click"));
		events.add(new EventDef("Press"));
		this.defaultEvent = "Click";
	}

	@Override
	public String getItemType() {
		return "FCButton";
	}

	/** A button shows one image when it has an image source, none otherwise. */
	public int getImageCount() {
		return StringUtils.isEmpty(imageSourceFormula) ? 0 : 1;
	}

	@Override
	public boolean evaluateFormulas(ClientSession session) {
		SessionHolder result = new SessionHolder();
		if (!evaluate(session, textResult, "Text", result)) {
			return false;
		}
		if (imageSourceResult.ref != null && !evaluate(session, imageSourceResult, "ImageSource", result)) {
			return false;
		}
		return super.evaluateFormulas(session);
	}

	private boolean evaluate(ClientSession session, RefHolder formula, String property, SessionHolder result) {
		if (formula.ref == null) {
			return true;
		}
		if (formula.ref.evaluateWithResult(session, result) != 0) {
			session.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
					StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), property)));
			return false;
		}
		storeValue(property, result.session, session);
		return true;
	}

	@Override
	public String validate(UserAction appDef, String propertyName) {
		StringBuilder b = new StringBuilder();
		compile(appDef, propertyName, text, textResult, "Text", b);
		if (!StringUtils.isEmpty(imageSourceFormula)) {
			compile(appDef, propertyName, imageSourceFormula, imageSourceResult, "ImageSource", b);
		}
		String temp = super.validate(appDef, propertyName);
		if (!StringUtils.isEmpty(temp)) {
			if (b.length() > 0) {
				b.append('\n');
			}
			b.append(temp);
		}
		return b.toString();
	}

	private void compile(UserAction appDef, String propertyName, String source, RefHolder holder, String property, StringBuilder b) {
		IntBox start = new IntBox();
		IntBox line = new IntBox();
		int result = Formula.parseInternal(appDef, source, null, holder, start, line);
		String spec = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"), property);
		if (result == 1) {
			holder.ref = appDef.valueHolder.ref;
		} else if (result != 0) {
			UserAction.appendFormulaError(b, propertyName, "", getItemType(), id, spec, result, source, start.count, line.count);
		} else if (holder.ref.getType() != 1) {
			UserAction.appendValidationError(b, propertyName, "", getItemType(), id,
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
							new String[] { spec, LanguageManager.getMainString("TypeString") }));
		}
	}

	public void parseProperties(ArrayList<String> properties) {
		for (String statement : properties) {
			int pos = statement.indexOf(':');
			if (pos < 1) {
				continue;
			}
			String key = statement.substring(0, pos);
			String value = statement.substring(pos + 1);
			if (key.equals("txt")) {
				text = UserAction.unquote(value);
			} else if (key.equals("is")) {
				imageSourceFormula = UserAction.unquote(value);
			} else if (key.equals("lar")) {
				lockAspectRatio = UserAction.parseYesNo(value, false);
			} else if (key.equals("jst")) {
				String v = value.toLowerCase();
				if (v.equals("l")) {
					justification = AlignmentNames.alignments[0];
				} else if (v.equals("r")) {
					justification = AlignmentNames.alignments[1];
				} else if (v.equals("c")) {
					justification = AlignmentNames.alignments[2];
				}
			} else if (key.equals("va")) {
				String v = value.toLowerCase();
				if (v.equals("b")) {
					verticalAlign = VerticalAlignment.positions[1];
				} else if (v.equals("t")) {
					verticalAlign = VerticalAlignment.positions[0];
				} else {
					verticalAlign = VerticalAlignment.positions[2];
				}
			} else {
				setProperty(key, value);
			}
		}
	}
}
