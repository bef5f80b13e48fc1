/*
 * Defines a signature-capture control whose two data values and output file name come from
 * formulas. parseProperties reads the specs and precision, and validate compiles them into
 * RefHolders, then checks types, file-name characters and the precision range. buildSignature or
 * buildDefaultSignature later evaluate them against a ClientSession. Either produces a CachedValue
 * holding the id, the file name, the session's stored Signature string and the data values.
 * evaluateFormulas adds nothing beyond the base class.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.BaseControl;
import app.language.LanguageManager;
import formula.Formula;
import session.CachedValue;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class SignatureEntry extends BaseControl {

	// parsed properties
	public String data1Spec;
	public String data2Spec;
	public String fileNameSpec; // formula producing the file name
	/**
	 * Defaults to 2 and falls back to 2 when the "pr" value is not an integer; validate reports
	 * any value outside 1 to 10.
	 */
	public int precision; // valid range is 1 to 10
	
	/**
	 * Compiled formulas filled by validate; an empty data spec binds its holder to
	 * app.valueHolder's formula instead of parsing.
	 */
	private RefHolder data1Formula = new RefHolder();
	private RefHolder data2Formula = new RefHolder();
	private RefHolder fileNameFormula = new RefHolder();

	/**
	 * Starts with precision 2 and autoSize on, then registers the properties and the Changed
	 * event, which is the default event.
	 */
	public SignatureEntry() {
		
		precision = 2;
		
		properties.add(new PropertyDef("Data1", 6, 2));
		properties.add(new PropertyDef("Data2", 6, 2));
		properties.add(new PropertyDef("FileName", 6, 2));
		properties.add(new PropertyDef("Precision", 2, 0));
		properties.add(new PropertyDef("Signature", 6, 0));
		
		events.add(new EventDef("Changed"));
		
		defaultEvent = "Changed";
		
		autoSize = true;
		
	}

	@Override
	public String getItemType() {
		return "FCSignatureEntry";
	}

	@Override
	public boolean evaluateFormulas(ClientSession session) {
		
		return super.evaluateFormulas(session);
		
	}
	
	@Override
	public String validate(UserAction app, String pageID) {
		
		StringBuilder sb = new StringBuilder(); // error / warning messages
		IntBox errStartPos = new IntBox();
		IntBox errLen = new IntBox();
		int result;
		
		// check data1 formula
		if(StringUtils.isEmpty(data1Spec))
			data1Formula.ref = app.valueHolder.ref;
		else {
			// Unlike the text properties of other controls, any nonzero parse result here is
			// reported as an error; there is no special case for 1.
			result = Formula.parseInternal(app, data1Spec, null, data1Formula, errStartPos, errLen);
			if(result != 0)
				UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, LanguageManager.getMainString("FormulaData1"), 
					result, data1Spec, errStartPos.count, errLen.count);
			else if(data1Formula.ref.getType() != 1) {
				String[] placeholders = new String[2];
				placeholders[0] = LanguageManager.getMainString("FormulaData1");
				placeholders[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(sb, pageID, "", getItemType(), 
							id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
			}
		}

		// check data2 formula
		if(StringUtils.isEmpty(data2Spec))
			data2Formula.ref = app.valueHolder.ref;
		else {
			result = Formula.parseInternal(app, data2Spec, null, data2Formula, errStartPos, errLen);
			if(result != 0)
				UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, LanguageManager.getMainString("FormulaData2"), 
					result, data2Spec, errStartPos.count, errLen.count);
			else if(data2Formula.ref.getType() != 1) {
				String[] placeholders = new String[2];
				placeholders[0] = LanguageManager.getMainString("FormulaData2");
				placeholders[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(sb, pageID, "", getItemType(), 
							id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
			}
		}

		// check fileName formula
		if(StringUtils.isEmpty(fileNameSpec))
			UserAction.appendValidationError(sb, pageID, "", getItemType(), 
					id, StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_NoFileNameDefined"), id));
		else {
			// A missing file name spec is reported as an error above; a present one is compiled
			// here and must produce type code 1.
			result = Formula.parseInternal(app, fileNameSpec, null, fileNameFormula, errStartPos, errLen);
			if(result != 0)
				UserAction.appendFormulaError(sb, pageID, "", getItemType(), id, LanguageManager.getMainString("FormulaFileName"), 
					result, fileNameSpec, errStartPos.count, errLen.count);
			else if(fileNameFormula.ref.getType() != 1) {
				String[] placeholders = new String[2];
				placeholders[0] = LanguageManager.getMainString("FormulaFileName");
				placeholders[1] = LanguageManager.getMainString("TypeString");
				UserAction.appendValidationError(sb, pageID, "", getItemType(), 
							id, StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders));
			}
			// evaluate the file name right away and check its characters
			if(result == 0 && fileNameFormula.ref.root.precedence == 1) {
				// The file name is evaluated now, with no session, only when it compiled and its
				// root has precedence 1. An invalid file character in the result adds
				// ValidErr_FileNameInvalid.
				SessionHolder sessionHolder = new SessionHolder();
				fileNameFormula.ref.evaluateWithResult(null, sessionHolder);
				if(StringUtils.findInvalidFileChar(sessionHolder.session.text) >= 0)
					UserAction.appendValidationError(sb, pageID, "", getItemType(), 
							id, LanguageManager.getMainString("ValidErr_FileNameInvalid"));
			}		
		}
		
		// check precision
		if(precision < 1 || precision > 10)
			UserAction.appendValidationError(sb, pageID, "", getItemType(), id, LanguageManager.getMainString("ValidErr_PrecisionInvalid"));
		
		// Base messages are joined after a newline only when both parts are non-empty.
		String validateStr = super.validate(app, pageID);
		if(!StringUtils.isEmpty(validateStr) && sb.length() > 0)
			sb.append('\n');
		return sb.append(validateStr).toString();
	}

	/**
	 * Evaluates data1, data2 and the file name in that order, each into its own holder. The first
	 * failure reports a localized error naming the formula and returns null. A file name with an
	 * invalid character or longer than 255 characters is also rejected with null; a 256-character
	 * name fails even if every character is valid.
	 */
	public CachedValue buildSignature(ClientSession session) {
        SessionHolder sessionHolder = new SessionHolder();
        SessionHolder data2SessionHolder = new SessionHolder();
        SessionHolder fileNameSessionHolder = new SessionHolder();
		String data1, data2, fileName;
		if(data1Formula.ref.evaluateWithResult(session, sessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), 
					LanguageManager.getString(0, "FormulaData1")));
			return null;
		}
		data1 = sessionHolder.session.text;
		if(data2Formula.ref.evaluateWithResult(session, data2SessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), 
					LanguageManager.getString(0, "FormulaData2")));
			return null;
		}
		data2 = data2SessionHolder.session.text;
		if(fileNameFormula.ref.evaluateWithResult(session, fileNameSessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), 
					LanguageManager.getString(0, "FormulaFileName")));
			return null;
		}
		if(StringUtils.findInvalidFileChar(fileNameSessionHolder.session.text) > -1 || 
				fileNameSessionHolder.session.text.length() > 255) {
			session.reportError(LanguageManager.getString(0, 
					"ValidErr_FileNameInvalid"));
			return null;
		}
		fileName = fileNameSessionHolder.session.text;

		// The signature comes from the session's stored Signature value for this id, not from a
		// formula.
		String signature = session.getStringValue(id, "Signature");
		return new CachedValue(id, fileName, signature, 
				data1, data2);
	}
	
	/**
	 * Variant that always yields empty data values. data1 is evaluated, but its status and result
	 * are not used. Only a failing file-name formula returns null, and an invalid or
	 * over-255-character name is replaced by "invalidfilename.png" instead of failing.
	 */
	public CachedValue buildDefaultSignature(ClientSession session) {
        SessionHolder dataSessionHolder = new SessionHolder();
        SessionHolder data2SessionHolder = new SessionHolder(); // not used
        SessionHolder fileNameSessionHolder = new SessionHolder();
		String fileName;
		data1Formula.ref.evaluateWithResult(session, dataSessionHolder);
		if(fileNameFormula.ref.evaluateWithResult(session, fileNameSessionHolder) != 0) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), 
					LanguageManager.getString(0, "FormulaFileName")));
			return null;
		}
		if(StringUtils.findInvalidFileChar(fileNameSessionHolder.session.text) > -1 ||
				fileNameSessionHolder.session.text.length() > 255)
			fileNameSessionHolder.session.text = "invalidfilename.png";
		fileName = fileNameSessionHolder.session.text;

		String signature = session.getStringValue(id, "Signature");
		return new CachedValue(id, fileName, signature, 
				"", "");
	}
	
	/**
	 * Text before the first colon is the key and the rest is the value. An entry without a colon
	 * becomes a key with an empty value, and an entry starting with a colon is skipped.
	 */
	public void parseProperties(ArrayList<String> properties) {
		for (int i = 0; i < properties.size(); i++) {
			String pv = properties.get(i);
			String prop = "";
			String val = "";
			int pos = pv.indexOf(':');
			if (pos == -1) { // no colon: property without a value
				prop = pv;
			} else if (pos == 0) { // has colon but no property, invalid
				continue;
			} else {
				prop = pv.substring(0, pos);
				val = pv.substring(pos + 1);
			}

			if(prop.equals("d1"))
				data1Spec = UserAction.unquote(val);
			else if(prop.equals("d2"))
				data2Spec = UserAction.unquote(val);
			else if(prop.equals("fn"))
				fileNameSpec = UserAction.unquote(val);
			else if(prop.equals("pr")) {
				// Any parse failure, such as "pr:abc" or an empty value, resets precision to 2; an
				// out-of-range number such as 12 is kept and reported by validate.
				try { precision = Integer.parseInt(val); } catch(Exception ex) { precision = 2; }
			}
			else
				setProperty(prop, val);
		}
	}
	
}
