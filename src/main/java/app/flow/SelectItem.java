/*
 * Switch-like flow element: it evaluates a selector formula, compares its value with each case
 * formula in order, and sets the session status to the target of the first equal case, or else to
 * the default connector. parseParams collects the selector text and the default connector, and
 * each parseMoreParams call appends one case. getValidationMessages compiles the selector and
 * every case into evaluators, so it has to run before execute, which uses evaluator.ref and each
 * binding.evaluator. Validation also reports cases whose result type differs from the selector's.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import formula.Value;
import java.util.ArrayList;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class SelectItem extends AppElement {

	private String description = "";
	private String selValue; // formula text of the value to match
	/**
	 * Holds the compiled selector, which getValidationMessages fills from selValue.
	 */
	private RefHolder evaluator = new RefHolder();
	private Pair2 defaultConnector = null;
	/**
	 * one entry per parseMoreParams call, kept in call order; execute takes the first equal case,
	 * so later duplicates are never reached.
	 */
	private ArrayList<ParamBinding> cases = new ArrayList<>();

	public SelectItem(String id, String detail) {
		super(id, detail);
	}
	
	/**
	 * Turns a formula result type code into a localized type name for messages. Codes 1 to 3 give
	 * string, number and date; any other code gives an empty string.
	 */
	private String typeLabel(int type) {
		switch ( type )	{
			case 1:
				return LanguageManager.getMainString("TypeString");
			case 2:
				return LanguageManager.getMainString("TypeNumber");
			case 3:
				return LanguageManager.getMainString("TypeDate");
			default:
		}
		return "";
	}
	
	private String getDefaultValue() {
		return defaultConnector == null ? "" : defaultConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		// value keeps the selector result, while sval is reused for each case result in turn.
		SessionHolder value = new SessionHolder();
		SessionHolder sval = new SessionHolder();
		// A non-zero result means evaluation failed; the error is reported and the status is left
		// unchanged.
		int res = evaluator.ref.evaluateWithResult(session, value);
		if ( res != 0 ) {
			session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
					LanguageManager.getString(0, "FormulaValue")));
			return false;
		}
		
		// Cases are evaluated one at a time and the loop stops at the first match. A case whose
		// evaluation fails aborts execute even if a later case would have matched.
		for( int i = 0; i < cases.size(); i++ ) {
			ParamBinding binding = cases.get(i);
			res = binding.evaluator.evaluateWithResult(session, sval);
			if ( res != 0 ) {
				session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
						LanguageManager.getString(0, "FormulaValue")));
				return false;
			}
			
			// For example, with selector value 3 and case values 1, 3, 3, the second case's target
			// is used.
			if ( Value.valuesEqual(sval.session, value.session) ) {
				session.appState.status = binding.getTarget();
				return true;
			}
		}
		// When no case matches, the default connector's label is used, which is empty if no "def"
		// was given.
		session.appState.status = getDefaultValue();
		return true;
	}

	@Override
	public String getName() {
		return "Select";
	}

	@Override
	public String getParamSummary() {
		return description;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		for (int j = 0; j < params.size(); j++) {
			String param = params.get(j);

			// try to split stupidly first without quotation marks
			// processing
			int pos = param.indexOf(':');
			// pos < 1 skips entries with no ':' or an empty name, and the second test skips an
			// empty value, so both ":x" and "def:" are ignored.
			if( pos < 1 || pos == param.length() - 1 ) continue;

			String name = param.substring(0, pos).toLowerCase();
			String value = param.substring(pos + 1);

			if ( name.equals("selval") ) {
				// Only the first non-empty "selval" entry is kept.
				if (StringUtils.isEmpty(selValue))
					selValue = UserAction.unquote(value);
			}
			else if (name.equals("def")) {
				defaultConnector = AppElement.parseConnector(value, "NextConnector");
			}
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		// Every call starts with a null connector and empty case text. A case with no "i" entry
		// therefore has no target, and one with no "v" entry has an empty formula.
		Pair2 connector = null;
		String name, def = "";
		int j;

		for (j = 0; j < params.size(); j++) {
			// try to split stupidly first without quotation marks
			// processing
			String param = params.get(j);
			int pos = param.indexOf(':');
			if( pos < 1 || pos == param.length() - 1) continue;

			String str = param.substring(0, pos).toLowerCase();
			name = param.substring(pos + 1);

			if (str.equals("v")) {
				def = UserAction.unquote(name);
			}
			else if (str.equals("i")) {
				// The fallback connector name uses the index this case is about to take, so the
				// third case gets "case2".
				connector = AppElement.parseConnector(name, String.format("case%d", cases.size()));
			}
		}
		cases.add(new ParamBinding(def, connector));
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String sFormName, String layoutName, int level) {
		StringBuilder sResult = new StringBuilder();
		IntBox errStart = new IntBox();
		IntBox errEnd = new IntBox();
		
		if (null != selValue) {
			// The trimmed text is stored back into selValue, so later runs compile the same
			// string.
			selValue = selValue.trim();
		}
		int res = Formula.parseInternal(appDef, selValue, null, evaluator, errStart, errEnd);
		if (res != 0) {
			UserAction.appendFormulaError(sResult, sFormName, layoutName, getName(), getDetail(), LanguageManager.getMainString("FormulaValue"), res, selValue, errStart.count, errEnd.count);
		}

		// The selector's result type is the reference that every case's type is compared against.
		int targetType = evaluator.ref.getType();
		String targetLabel = typeLabel(targetType);

		for (int i = 0; i < cases.size(); i++) {
			
			ParamBinding binding = cases.get(i);

			// A fresh holder per case gives each binding its own evaluator, which execute later
			// uses for that case.
			RefHolder check = new RefHolder(); // each case gets its own evaluator
			res = Formula.parseInternal(appDef, binding.name, null, check, errStart, errEnd);
			binding.evaluator = check.ref;
			if (res != 0) {
				// Case numbers in messages are 1-based.
				UserAction.appendFormulaError(sResult, sFormName, layoutName, getName(), getDetail(), StringUtils.formatWithInt(LanguageManager.getMainString("FormulaCaseValue"), i + 1), res, binding.name, errStart.count, errEnd.count);
			}

			if (binding.evaluator.getType() != targetType) {
				String caseType = typeLabel(binding.evaluator.getType());
				String[] params = {String.valueOf(i+1), caseType, targetLabel};
				UserAction.appendValidationError(sResult, sFormName, layoutName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_CaseTypeMismatch"), params));
			}
			
			// validate target
			UserAction.validateItemRef(appDef, sResult, sFormName, layoutName, getName(), getDetail(), binding.getTarget(), StringUtils.formatWithInt(LanguageManager.getMainString("NextItem_Case"), (i+1)), level);
			
		}

		// The default connector is checked once, after all cases.
		UserAction.validateItemRef(appDef, sResult, sFormName, layoutName, getName(), getDetail(), getDefaultValue(), LanguageManager.getMainString("NextItem_Default"), level);
		return sResult.toString();
	}
}
