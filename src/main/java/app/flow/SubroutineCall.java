package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import session.ClientSession;
import util.StringBox;
import util.StringUtils;

/**
 * Definition of a item that calls a subroutine.
 */
public final class SubroutineCall extends AppElement {

	private Pair2 nextConnector;
	private StringBox summary = new StringBox();
	private ArrayList<Pair2> returnCodes = new ArrayList<Pair2>();
	private String subId = "";

	// Constructor
	public SubroutineCall(String id, String detail) {
		super(id, detail);
	}

	// Methods

	private String getNextId() {
		// Returns "" when no next connector was parsed. Validation and selectNext then use that
		// empty id as the default target.
		return nextConnector != null ? nextConnector.label : "";
	}

	/**
	 * The caller's id is pushed onto the flow state before nextItemId is pointed at the
	 * subroutine, so the flow state records where the call came from. This method always returns
	 * true.
	 */
	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
		// Set subroutine activation detail
		session.appState.pushHistory(this.getId());

		// Save subroutine ID
		session.appState.status = subId;

		// Done
		return true;
	}

	@Override
	public String getName() {
		return "CallSubroutine";
	}

	@Override
	public String getParamSummary() {
		return summary.text;
	}

	@Override
	public boolean parseParams(ClientSession session,
								  ArrayList<String> params) {

		// Process all param type-value specs
		String type, val;
		int pos, n;

		try {
			for (n = 0; n < params.size(); n++) {
				val = params.get(n);
				// Specs have the form "type:value" and are split at the first colon, so "next:a:b"
				// gives the value "a:b". A spec with no colon, an empty type (colon first) or an
				// empty value (colon last) is skipped.
				pos = val.indexOf(':');
				if (pos < 1 || pos == val.length() - 1)  //skip invalid specs
					continue;

				// Types are case-insensitive. A later spec of the same type overrides an earlier
				// one, and unknown types are ignored.
				type = val.substring(0, pos).toLowerCase();
				val = val.substring(pos + 1);

				if (type.equals("subid")) {
					subId = val;
				} else if (type.equals("next")) {
					this.nextConnector = parseConnector(val, "NextConnector");
				}

			} // end for
		} catch (Exception e) {
			// Any exception, for example from parseConnector, adds its message and a line naming
			// this item's name and id, then fails the load. Fields set by earlier specs keep their
			// values.
			session.addError(e.getMessage());
			String[] as = new String[2];
			as[0] = getName();
			as[1] = getId();
			session.addError(StringUtils.formatPlaceholders(LanguageManager.getString(0,
							"LoadingItem2Param"), as));
			return false;
		}

		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session,
									 ArrayList<String> params) {

		// Process all Return code specs
		String type, val;
		int pos, n;
		ArrayList<String> parts = new ArrayList<String>();
		String name, target;

		for (n = 0; n < params.size(); n++) {
			val = params.get(n);
			pos = val.indexOf(':');
			if (pos < 1 || pos == val.length() - 1)  //skip invalid specs
				continue;

			type = val.substring(0, pos).toLowerCase();
			val = val.substring(pos + 1);

			if (type.equals("rcl")) {
				// Parse the return code specs: type~val;type~val..
				try {
					// The value looks like "n~Ok;t~Step5". It is split on ';' into pairs, and each
					// pair is then split at its first '~'.
					parts = UserAction.splitQuoted(val, ';');
				} catch (Exception e) {
					session.addError(e.getMessage());
					return false;
				}

				// Expecting pairs separated by tilde: type~val
				name = "";
				// Each rcl spec starts with an empty name and target. A later n or t pair in the
				// same spec overrides an earlier one.
				target = "";
				for (int r = 0; r < parts.size(); r++) {
					val = parts.get(r);
					pos = val.indexOf('~');
					if (pos < 1 || pos == val.length() - 1) //skip invalid specs
						continue;
					type = val.substring(0, pos).toLowerCase();
					val = val.substring(pos + 1);
					if (type.equals("n"))  //return code name
						name = UserAction.unquote(val);
					else if (type.equals("t"))  //return code target connector
						target = val;
				} // end for

				// A return code is kept only when it has a target. Its name may be empty.
				if (!StringUtils.isEmpty(target))
					this.returnCodes.add(new Pair2(name, null, target));

			} // if Return code

		} // end for

		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String itemId, String itemDetail, int level) {
		StringBuilder sb = new StringBuilder();
		// Validate sub id field
		if (StringUtils.isEmpty(subId))
			UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
							LanguageManager.getMainString("ValidErr_SubIDMissing"));
		else {
			AppElement ai = appDef.items.findById(subId);
			if (ai == null) {
				UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
								StringUtils.formatWithString(
												LanguageManager.getMainString("ValidErr_ItemDoesNotExist"),
												subId));
			} else {
				// subId must name an existing item, and that item must be a SubroutineStep.
				if (!(ai instanceof SubroutineStep)) {
					String[] param = {subId, "Subroutine"};
					UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
									StringUtils.formatPlaceholders(LanguageManager.getMainString(
													"ValidErr_ItemNotOneItem"), param));
				}
			}
		}

		// Validate return codes
		// Note: Empty return code names are not an error here (only in dialogs)
		// Note: Empty return code connectors will be validated below
		// Count the return code names
		HashMap<String, Integer> map = new HashMap<String, Integer>(returnCodes.size());
		// Counts how often each name is used. For example, names A, A, B give {A=2, B=1}, which
		// produces one duplicate error for A with count 2.
		for (int n = 0; n < returnCodes.size(); n++) {
			Pair2 rc = returnCodes.get(n);
			if (map.containsKey(rc.getValue())) {
				int count = (map.get(rc.getValue())).intValue();
				// increase count
				map.put(rc.getValue(), Integer.valueOf(count + 1));
			} else {
				// Start new count of one
				map.put(rc.getValue(), Integer.valueOf(1));
			}
		}
		// Process each return code name
		Iterator it = map.entrySet().iterator();
		// Iteration follows HashMap order, so the order of these messages is not fixed.
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry) it.next();
			// Check name <> default
			if (pairs.getKey().equals("Default")) {
				if (!LanguageManager.containsString(0, "NextItem_RetCode"))
					UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
									StringUtils.formatWithString("Language strings are not current.  Missing string ID '{0}'.",
													"NextItem_RetCode"));
				else
					UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
									StringUtils.formatWithString(LanguageManager.getMainString(
													"ValidErr_RetCodeValueIsDefault"),
													((String) pairs.getKey())));
				// A name equal to "Default" is reported once and is not also checked for
				// duplicates.
				continue;
			}
			// Check for multiple items with same name
			int n = ((Integer) pairs.getValue()).intValue();
			if (n > 1) {
				if (!LanguageManager.containsString(0, "NextItem_RetCode"))
					UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
									StringUtils.formatWithString("Language strings are not current.  Missing string ID '{0}'.",
													"NextItem_RetCode"));
				else {
					String[] param = {((String) pairs.getKey()), String.valueOf(((Integer) pairs.getValue()).intValue())};
					UserAction.appendValidationError(sb, itemId, itemDetail, getName(), getDetail(),
									StringUtils.formatPlaceholders(LanguageManager.getMainString(
													"ValidErr_RetCodeValueMultiRef"), param));
				}
			}
		} // end while

		// Validate the next connector of this item
		UserAction.validateItemRef(appDef, sb, itemId, itemDetail, getName(), getDetail(),
						getNextId(), LanguageManager.getMainString("NextItem_Next"),
						level);

		// Validate each return code connector
		if (LanguageManager.containsString(0, "NextItem_RetCode")) {
			// Return code connectors are only checked when the NextItem_RetCode string exists,
			// because it labels each message.
			for (int n = 0; n < returnCodes.size(); n++) {
				Pair2 rc = returnCodes.get(n);
				UserAction.validateItemRef(appDef, sb, itemId, itemDetail, getName(), getDetail(),
								rc.label, StringUtils.formatWithString(
												LanguageManager.getMainString("NextItem_RetCode"),
												rc.getValue()), level);
			}
		}

		return sb.toString();
	}

	// Select the next connector from the pending return code
	public void selectNext(ClientSession session) {
		// Select correct item to continue to, based on ret code
		int n;
		Pair2 rc;
		for (n = 0; n < returnCodes.size(); n++) {
			rc = returnCodes.get(n);
			// The first matching return code wins, and an empty name matches an empty
			// pendingTarget. When nothing matches, the next connector is used.
			if (rc.getValue().equals(session.pendingTarget)) {  //Note: Empty codes can be selected!
				session.appState.status = rc.label;
				// pendingTarget is cleared on both paths so an old code cannot steer a later call.
				session.pendingTarget = "";
				return;
			}
		}  // end for

		// Select default connector,
		session.appState.status = getNextId();
		session.pendingTarget = "";
	}

} // end class
