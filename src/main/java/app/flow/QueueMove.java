/*
 * Moves the records of one queue either to the main store or into another queue, and then always
 * sets the status to the next connector. parseParams turns the "s" and "t" names into queue
 * indexes through findQueueIndex and requires both keys. execute chooses the move by the target
 * index, and getValidationMessages rejects a source index of 0 and a source that equals the
 * target.
 */
package app.flow;

import java.util.ArrayList;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import util.StringUtils;

public final class QueueMove extends AppElement {
	private int sourceQueueId;
	private int targetQueueId;
	private Pair2 nextTarget;
	private boolean sourceSet = false;
	private boolean targetSet = false;

	public QueueMove(String id, String detail) {
		super(id, detail);
	}

	private String getNextTarget() {
		return (this.nextTarget == null) ? "" : this.nextTarget.label;
	}

	@Override
	public boolean execute(ClientSession s, UserAction def) {
		try {
			// A target index of 0 selects moveRecordsToMain and any other index selects
			// moveRecordsToTemp. For example, with s resolved to 3 and t to 0, records leave queue
			// 3 through moveRecordsToMain.
			if (this.targetQueueId == 0) {
				return s.moveRecordsToMain(this.sourceQueueId);
			} else {
				return s.moveRecordsToTemp(this.sourceQueueId, this.targetQueueId);
			}
		} catch (Exception ex) {
			s.showError(ex.getMessage());
		} finally {
			// The finally block runs on every path, so even after an exception the flow moves on
			// to the next connector. In that case the message is shown and execute returns false.
			s.appState.status = this.getNextTarget();
		}
		return false;
	}

	@Override
	public String getName() {
		return "QueueMove";
	}

	@Override
	public String getParamSummary() {
		return String.format("Source Queue ID[%d];Target Queue ID [%d];", this.sourceQueueId, this.targetQueueId);
	}

	@Override
	public boolean parseParams(ClientSession s, ArrayList<String> parms) {

		try {
			for (int i = 0; i < parms.size(); i++) {
				int pos, qId;
				String key, val;

				String p = parms.get(i);
				pos = p.indexOf(':');
				// Entries without a colon, with the colon first, or with nothing after it are
				// skipped, so "s:" and ":x" change nothing.
				if (pos < 1 || pos == p.length() - 1)
					continue;
				key = p.substring(0, pos).toLowerCase();
				val = p.substring(pos + 1);

				if (key.equals("s")) {
					qId = s.findQueueIndex(val, false);
					this.sourceQueueId = qId;
					sourceSet = true;
				} else if (key.equals("t")) {
					qId = s.findQueueIndex(val, false);
					this.targetQueueId = qId;
					targetSet = true;
				}
				// connector
				else if (key.equals("next"))
					this.nextTarget = parseConnector(val, "NextConnector");
			}
		} catch (Exception ex) {
			// Any failure while reporting the parse error is swallowed, so false is still
			// returned.
			try {
				s.showError(ex.getMessage());
				String p[] = { getName(), getId() };
				s.showError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "Loading"), p));
			} catch (Exception ex2) {
			}
			return false;
		}
		// The target is checked first, so when both keys are missing only the target error is
		// shown.
		if (!targetSet) {
			s.showError(LanguageManager.getString(0, "TargetQueueNotSpecified"));
			return false;
		}
		if (!sourceSet) {
			s.showError(LanguageManager.getString(0, "SourceQueueNotSpecified"));
			return false;
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> parms) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction def, String itemId, String itemLabel, int level) {
		StringBuilder sb = new StringBuilder();
		if (this.sourceQueueId == 0) {
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_SourceQueueInvalid"));
		}
		// Two unset indexes are both 0, so they fail this check as well as the zero-source check
		// above.
		if (this.sourceQueueId == this.targetQueueId) {
			UserAction.appendValidationError(sb, itemId, itemLabel, this.getName(), this.getDetail(),
					LanguageManager.getMainString("ValidErr_SourceQIsTargetQ"));
		}

		UserAction.validateItemRef(def, sb, itemId, itemLabel, this.getName(), this.getDetail(), this.getNextTarget(),
				LanguageManager.getMainString("NextItem_Next"), level);

		return sb.toString();
	}
}
