/*
 * Runs a subroutine step: execute only sets the session status to the next connector label, or to
 * an empty string when none was parsed. parseParams reads just the next key, and validation checks
 * any return-code mappings and the next connector reference.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import session.ClientSession;
import util.StringUtils;

/**
 * Defines a Subroutine Step in a routine.
 * <P>
 * 
 *         Params
 * 
 *         <Pre>
 *            next: next connector
 * </Pre>
 */
public final class SubroutineStep extends AppElement {
	/**
	 * Return-code mappings; validation counts how often each key appears.
	 */
	private java.util.ArrayList<java.util.Map.Entry<String, String>> returnCodes;
	private Pair2 nextConnector;

	public SubroutineStep(String id, String detail) {
		super(id, detail);
	}

	private String getNextConnector() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction app) {
		// Returns true in every case, so this step never reports a failure.
		session.appState.status = this.getNextConnector();
		return true;
	}

	@Override
	public String getName() {
		return "Subroutine";
	}

	@Override
	public String getParamSummary() {
		return "";
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		String line;
		for (int i = 0; i < params.size(); i++) {
			line = params.get(i);
			int pos = line.indexOf(':');
			// A line with no key or with an empty value after the colon is skipped; any key other
			// than next is ignored.
			if (pos < 1 || pos == line.length() - 1) {
				continue;
			}
			String key = line.substring(0, pos).toLowerCase();
			String value = line.substring(pos + 1);

			if (key.equals("next")) { // next connector
				nextConnector = AppElement.parseConnector(value, "NextConnector");
			}

		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDefinition, String appName, String routineName, int level) {
		StringBuilder errorBuilder = new StringBuilder();
		if (this.returnCodes != null) {
			// validate subroutine ret-to-val mappings
			// if a value is assigned to same destination more than once, return error.
			HashMap<String, Integer> map = new HashMap<String, Integer>(
				this.returnCodes.size());
			// Counts each key; e.g. keys "x", "x", "y" give x=2 and y=1, so only x is reported as
			// referenced more than once.
			for (int i = 0; i < this.returnCodes.size(); i++) {
				java.util.Map.Entry<String, String> itm = this.returnCodes.get(i);
				if (map.containsKey(itm.getKey())) {
					int curr = map.get(itm.getKey()).intValue();
					map.put(itm.getKey(), new Integer(curr + 1));
				} else {
					map.put(itm.getKey(), new Integer(1));
				}
			}
			for (Map.Entry<String, Integer> entry: map.entrySet()) {
				// A key named "Default" is reported whatever its count, and the count check is
				// then skipped for it.
				if (entry.getKey().equals("Default")) {
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), StringUtils.formatWithString(LanguageManager.getMainString("ValidErr_RetCodeValueIsDefault"), entry.getKey()));
					continue;
				}
				if (entry.getValue().intValue() > 1) {
					String[] args;
					args = new String[2];
					args[0] = entry.getKey();
					args[1] = String.valueOf(entry.getValue().intValue());
					UserAction.appendValidationError(errorBuilder, appName, routineName, getName(), getDetail(), StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_RetCodeValueMultiRef"), args));
				}
			}
		}
		// next connector
		UserAction.validateItemRef(appDefinition, errorBuilder, appName, routineName, getName(), getDetail(), getNextConnector(), LanguageManager.getMainString("NextItem_Next"), level);
		return errorBuilder.toString();
	}
}
