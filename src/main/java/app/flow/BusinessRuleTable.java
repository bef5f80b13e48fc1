/*
 * Flow element whose only run-time effect is to set the session status to the label of its "next"
 * connector. Parsing reads that single parameter, and the remaining hooks do nothing or return
 * null.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import java.util.ArrayList;
import session.ClientSession;

public class BusinessRuleTable extends AppElement {

	private Pair2 nextConnector = null;

	public BusinessRuleTable(String id, String detail) {
		super(id, detail);
	}

	/**
	 * Returns an empty string when no "next" entry was parsed, so execute then sets an empty
	 * status.
	 */
	private String getNextValue() {
		return nextConnector == null ? "" : nextConnector.label;
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		session.appState.status = getNextValue();
		return true;
	}

	@Override
	public String getName() {
		return "BusinessRuleDecisionTable";
	}

	@Override
	protected String getParamSummary() {
		return null;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		ArrayList<String> nameValue = null;
		for (int i = 0; i < params.size(); i++) {
			String param = params.get(i);

			try {
				// An entry that splitQuoted rejects by throwing, or that yields no value part, is
				// skipped instead of failing the whole parse.
				nameValue = UserAction.splitQuoted(param, ':');
			} catch (Exception e) {
				nameValue = null;
			}

			if (nameValue == null || nameValue.size() < 2)
				continue;

			String name = nameValue.get(0);
			String value = nameValue.get(1);

			// If several "next" entries appear, the last one wins.
			if (name.equals("next")) {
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
	public String getValidationMessages(UserAction appDef, String sFormName, String layoutName, int level) {
		return null;
	}
}
