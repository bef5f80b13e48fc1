/*
 * Captures a signature and caches it as a CachedValue under the command id, together with the
 * evaluated file name and two data texts. getValidationMessages parses the file-name, data1 and
 * data2 texts into the formula holders that execute evaluates, so execute depends on validation
 * having run first. execute stops with false if any formula fails to evaluate or the file name is
 * rejected. It then hands the precision to the session and, if the session reports a saved
 * signature, encodes the strokes and moves to the next connector; otherwise it moves to the cancel
 * connector.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.Vector;
import session.CachedValue;
import session.CellInfo;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;
import formula.Formula;

/**
 * 
 * The class implements the signature capture command. The captured data is cached under the
 * command's id together with the evaluated file name and the two data formulas.
 * 
 */
public final class SignatureCapture2 extends AppElement {
	/**
	 * Targeted connectors
	 */
	private Pair2 nextTarget;
	/**
	 * Parsed from the "cb" key, and used when the session reports no saved signature.
	 */
	private Pair2 cancelTarget;

	// formulas
	private RefHolder data1Formula = new RefHolder();
	private RefHolder data2Formula = new RefHolder();
	/**
	 * Filled by Formula.parseInternal from the raw fileName text during validation.
	 */
	private RefHolder fileNameFormula = new RefHolder();

	// raw parameters
	private String fileName = "";
	private String data1 = "";
	private String data2 = "";
	/**
	 * Defaults to 2 and falls back to 2 when "pr" is not a number. It is copied to the session
	 * before capture.
	 */
	private int precision = 2;

	/**
	 * Constructor with id and detail
	 * 
	 * @param id
	 *            ID the id
	 * @param detail
	 *            String the serialized parameter data
	 */
	public SignatureCapture2(String id, String detail) {
		super(id, detail);
	}

	/**
	 * Returns an empty label when no "cb" connector was parsed.
	 */
	private String getCancelTarget() {
		return (this.cancelTarget == null) ? "" : this.cancelTarget.label;
	}

	private String getNextTarget() {
		return (this.nextTarget == null) ? "" : this.nextTarget.label;
	}

	@Override
	public boolean execute(ClientSession s, UserAction def) {
		// These locals shadow the raw parameter fields. A null here marks a value that could not
		// be resolved.
		String data1 = null, data2 = null, fileName = null;

		// resolve data 1
		SessionHolder rh = new SessionHolder();
		if (this.data1Formula.ref.evaluateWithResult(s, rh) != 0) {
			s.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
					LanguageManager.getString(0, "FormulaData1")));
			return false;
		} else
			data1 = rh.session.text;

		// resolve data 2
		rh = new SessionHolder();
		if (this.data2Formula.ref.evaluateWithResult(s, rh) != 0) {
			s.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
					LanguageManager.getString(0, "FormulaData2")));
			return false;
		} else
			data2 = rh.session.text;

		// file name
		rh = new SessionHolder();
		if (this.fileNameFormula.ref.evaluateWithResult(s, rh) != 0) {
			s.showError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
					LanguageManager.getString(0, "FormulaFileName")));
			return false;
		} else {
			// A rejected name only shows an error and leaves fileName null, so the null check
			// below returns false. This applies to names with an invalid character or longer than
			// 255 characters.
			if (StringUtils.findInvalidFileChar(rh.session.text) > -1
					|| rh.session.text.length() > 255)
				s.showError(LanguageManager.getString(0, "ValidErr_FileNameInvalid"));
			else
				fileName = rh.session.text;
		}

		if (data1 == null || data2 == null || fileName == null)
			return false;

		// The session's precision is set before prepareSignatureData runs, and signatureSaved and
		// signatureStrokes are read only after that call.
		s.precision = this.precision;
		s.prepareSignatureData();
		if (s.signatureSaved) {
			StringBuffer sb = new StringBuffer();
			Vector<CellInfo> row;
			// Strokes are joined by ';', points within a stroke by ',', and each point is written
			// as row:column. For example, the strokes [(1,2),(3,4)] and [(5,6)] become
			// "1:2,3:4;5:6".
			for (int i = 0; i < s.signatureStrokes.size(); i++) {
				row = s.signatureStrokes.elementAt(i);
				if (sb.length() > 0)
					sb.append(';');
				sb.append(StringUtils.formatPlaceholders("{0}:{1}",
						String.valueOf(row.elementAt(0).row), String.valueOf(row.elementAt(0).column)));
				for (int j = 1; j < row.size(); j++)
					sb.append(StringUtils.formatPlaceholders(",{0}:{1}",
							String.valueOf(row.elementAt(j).row), String.valueOf(row.elementAt(j).column)));
			}
			// The signature size comes first, as in "size;1:2,3:4;5:6". With no strokes the result
			// is just "size;".
			String data = StringUtils.formatPlaceholders("{0};{1}",
					s.signatureSize, sb.toString());
			CachedValue val = new CachedValue(this.getId(), fileName, data, data1, data2);
			// The same command id is both the cache key and the first field of the value.
			s.appState.cache.put(this.getId(), val);
			s.appState.status = this.getNextTarget();
		} else {
			s.appState.status = this.getCancelTarget();
		}
		// Both the saved path and the cancel path return true. Only a formula or file-name failure
		// returns false.
		return true;
	}

	@Override
	public String getName() {
		return "SignatureCapture";
	}

	// override the default abstract method
	@Override
	public String getParamSummary() {
		return "";
	}

	@Override
	public boolean parseParams(ClientSession s, ArrayList<String> parms) {
		int pos;
		String key, val;
		for (int i = 0; i < parms.size(); i++) {
			String p = parms.get(i);
			pos = p.indexOf(':');
			if (pos < 1 || pos == p.length() - 1)
				continue;
			key = p.substring(0, pos).toLowerCase();
			val = p.substring(pos + 1);
			if (key.equals("d1"))
				this.data1 = UserAction.unquote(val);
			else if (key.equals("d2"))
				this.data2 = UserAction.unquote(val);
			else if (key.equals("fn"))
				this.fileName = UserAction.unquote(val);
			else if (key.equals("pr"))
				try {
					// Here a numeric value is kept even when it is out of range. Only validation
					// reports values outside 1 to 10.
					this.precision = Integer.parseInt(val);
				} catch (Exception ex) {
					this.precision = 2;
				}
			else if (key.equals("next"))
				this.nextTarget = parseConnector(val, "NextConnector");
			else if (key.equals("cb"))
				this.cancelTarget = parseConnector(val, "CancelConnector");
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> parms) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction def, String itemId, String itemLabel, int level) {
		int parseResult;
		StringBuilder sb = new StringBuilder();
		IntBox errorStart = new IntBox(), errorLength = new IntBox();

		// filename validation
		if ((parseResult = Formula.parseInternal(def, this.fileName, null, this.fileNameFormula, errorStart,
				errorLength)) != 0)
			UserAction.appendFormulaError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("FormulaFileName"), parseResult, this.fileName, errorStart.count,
					errorLength.count);
		else if (this.fileNameFormula.ref.getType() != 1) {
			String parms[] = { LanguageManager.getMainString("FormulaFileName"),
					LanguageManager.getMainString("TypeString") };
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
							parms));
		}
		// parseResult is 0 only when the file name formula parsed. A string-typed result is then
		// evaluated without a session so that a fixed name can be checked at design time.
		if (parseResult == 0) {
			// if formula itself doesn't have a problem, try evaluate it.
			if (this.fileNameFormula.ref.root.precedence == 1) {
				// do a validation on file name
				SessionHolder rh = new SessionHolder();
				// The formula is evaluated here with a null session, and only when its root
				// precedence is 1. The result then goes through the same invalid-character and
				// 255-character checks that execute applies.
				this.fileNameFormula.ref.evaluateWithResult(null, rh);
				if (StringUtils.findInvalidFileChar(rh.session.text) > -1
						|| rh.session.text.length() > 255) {
					UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
							LanguageManager.getMainString("ValidErr_FileNameInvalid"));
				}
			}
		}

		// validate data 1
		if (StringUtils.isEmpty(this.data1))
			Formula.parseInternal(def, "\"\"", null, this.data1Formula, errorStart, errorLength);
		else if ((parseResult = Formula.parseInternal(def, this.data1, null, this.data1Formula, errorStart,
				errorLength)) != 0)
			UserAction.appendFormulaError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("FormulaData1"), parseResult, this.data1, errorStart.count,
					errorLength.count);
		else if (this.data1Formula.ref.getType() != 1) {
			// This is reached only for a non-empty data1 that parsed. An empty data1 is parsed as
			// the literal "" without any message, so its holder is still filled for execute.
			String parms[] = { LanguageManager.getMainString("FormulaData1"),
					LanguageManager.getMainString("TypeString") };
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
							parms));
		}

		// validate data 2
		if (StringUtils.isEmpty(this.data2))
			Formula.parseInternal(def, "\"\"", null, this.data2Formula, errorStart, errorLength);
		else if ((parseResult = Formula.parseInternal(def, this.data2, null, this.data2Formula, errorStart,
				errorLength)) != 0)
			UserAction.appendFormulaError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("FormulaData2"), parseResult, this.data2, errorStart.count,
					errorLength.count);
		else if (this.data2Formula.ref.getType() != 1) {
			// This mirrors the data1 checks: an empty data2 also gets the literal "" formula so
			// that execute can evaluate it.
			String parms[] = { LanguageManager.getMainString("FormulaData2"),
					LanguageManager.getMainString("TypeString") };
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"),
							parms));
		}

		// check precision
		if (this.precision < 1 || this.precision > 10) {
			// Precision must lie between 1 and 10, so for example pr:0 or pr:11 is reported, while
			// the default 2 passes.
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_PrecisionInvalid"));
		}

		// next connector
		UserAction.validateItemRef(def, sb, itemId, itemLabel, this.getName(), this.getDetail(),
				this.getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);

		// cancel connector
		UserAction.validateItemRef(def, sb, itemId, itemLabel, this.getName(), this.getDetail(),
				this.getCancelTarget(), LanguageManager.getMainString("NextItem_Cancel"), level);

		// An empty result means no problem was found, since each check only appends its message to
		// sb.
		return sb.toString();
	}
}
