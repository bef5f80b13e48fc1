/*
 * Records a custom application metric whose fields are all computed by formulas. parseParams
 * stores the raw expression texts, getValidationMessages compiles them into RefHolder slots, and
 * execute evaluates the slots. Event type and event id are required; data1, data2 and duration are
 * optional and stay null when absent. Each run also builds a text summary, returned by
 * getParamSummary, when application tracing is active.
 */
package app.flow;

import app.cache.SessionTracer;
import app.core2.EventCategory;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

import java.util.ArrayList;

/**
 * Define a "Log Application Metric" step in the app definition.
 */
public class LogMetricStep extends AppElement {

	/**
	 * Raw expression texts from parseParams; execute declares locals with the same names, which
	 * hide these fields inside it.
	 */
	protected String eventType, eventId, data1, data2, duration;
	private RefHolder eventTypeSlot, eventIdSlot;  
	private RefHolder data1Slot, data2Slot, durationSlot;

	/**
	 * Reused across runs; it holds the summary of the latest execute only.
	 */
	private StringBuilder logBuilder = new StringBuilder();

	private Pair2 nextConnector;

	public LogMetricStep(String id, String detail) {
		super(id, detail);
	}

	@Override
	public boolean execute(ClientSession session, UserAction app) {

		// Reset so the summary never mixes values from an earlier run.
		logBuilder.setLength(0);

		SessionHolder rf = new SessionHolder();

		String eventType, eventId, data1=null, data2=null, duration=null;

		// The two required slots are dereferenced with no null check, so validation must have
		// compiled non-empty expressions for both first.
		if (eventTypeSlot.ref.evaluateWithResult(session, rf) != 0) {
			session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaEventType")));
			return false;
		}
		eventType = rf.session.text;

		if (eventIdSlot.ref.evaluateWithResult(session, rf) != 0) {
			session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaEventID")));
			return false;
		}
		eventId = rf.session.text;

		// An optional slot is evaluated only when validation compiled it; otherwise its value
		// stays null and is passed on as null.
		if(data1Slot != null && data1Slot.ref != null) {
			if (data1Slot.ref.evaluateWithResult(session, rf) != 0) {
				session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaData1")));
				return false;
			}
			data1 = rf.session.text;
		}

		if(data2Slot != null && data2Slot.ref != null) {
			if (data2Slot.ref.evaluateWithResult(session, rf) != 0) {
				session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaData2")));
				return false;
			}
			data2 = rf.session.text;
		}

		if(durationSlot != null && durationSlot.ref != null) {
			if (durationSlot.ref.evaluateWithResult(session, rf) != 0) {
				session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaDuration")));
				return false;
			}
			// The cast truncates toward zero, so 2.9 becomes "2" and -1.5 becomes "-1".
			duration = String.valueOf((int)rf.session.number);
		}

		// The summary is built only when the Application trace category is on; otherwise
		// getParamSummary returns "".
		if (session.logger.isCategoryActive(SessionTracer.TraceCategory.Application)) {
		    	logBuilder.append(StringUtils.formatPlaceholders("EventCategory: {0} EventID: {1},  data1: {2}, data2: {3}, duration: {4} ", 
		        eventType, eventId, data1, data2, duration));
		}

		// The step moves on to the next target whether or not sendMetric actually writes anything.
		sendMetric(eventType, eventId, data1, data2, duration);

		session.appState.status = getNextTarget();

		return true;
	}

	@Override
	public String getName() {
		return "LogMetric";
	}

	@Override
	protected String getParamSummary() {
		return logBuilder.toString();
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {

		ArrayList<String> parts;
		try {
			// Load the parameters as a group
			String key, value;
			for (int i = 0; i < params.size(); i++) {
				// Splitting respects quotes, so a quoted value that holds ':' stays whole. Only
				// the first two parts are used, and keys are matched case-sensitively.
				parts = flow.UserAction.splitQuoted(params.get(i), ':');
				if (parts.size() < 2) {
					continue;
				}
				key = parts.get(0);
				value = parts.get(1);
				if (key.equals("evt")) {
					eventType = UserAction.unquote(value);
				}
				else if (key.equals("evid")) {
					eventId = UserAction.unquote(value);
				}
				else if (key.equals("dt1")) {
					data1 = UserAction.unquote(value);
				}
				else if (key.equals("dt2")) {
					data2 = UserAction.unquote(value);
				}
				else if (key.equals("dur")) {
					duration = UserAction.unquote(value);
				}
				else if (key.equals("next")) {
					nextConnector = parseConnector(value, "NextConnector");
				} 
			}
		} 
		catch (Exception e) {
			session.addError(e.getMessage());
			session.addError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), getName(), getId()));
			return false;
		}
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction app, String preSubsItemPath, String lastSubItemPath, int level) {
		StringBuilder errors = new StringBuilder();

		int result;
		IntBox errorCharPos = new IntBox();
		IntBox tokenLen = new IntBox();

		// A missing event type is reported as a formula error with result code 1 and the current
		// position boxes.
		if(!StringUtils.isEmpty(eventType)) {
			eventTypeSlot = new RefHolder();
			result = Formula.parseInternal(app, eventType, null, eventTypeSlot, errorCharPos, tokenLen);
			if (result != 0) {
				UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaEventType"), result, eventType, errorCharPos.count, tokenLen.count);
			}
			else if (eventTypeSlot.ref.getType() != 1) {
				String [] formatArgs = {
						LanguageManager.getMainString("FormulaEventType"),
						LanguageManager.getMainString("TypeString") };
				UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), 
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
			}
		}
		else
			UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaEventType"), 1, eventType, errorCharPos.count, tokenLen.count);

		if(!StringUtils.isEmpty(eventId)) {
			eventIdSlot = new RefHolder();
			result = Formula.parseInternal(app, eventId, null, eventIdSlot, errorCharPos, tokenLen);
			if (result != 0) {
				UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaEventID"), result, eventId, errorCharPos.count, tokenLen.count);
			}
			else if (eventIdSlot.ref.getType() != 1) {
				String [] formatArgs = {
						LanguageManager.getMainString("FormulaEventID"),
						LanguageManager.getMainString("TypeString") };
				UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), 
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
			}
		}
		else
			UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaEventID"), 1, eventId, errorCharPos.count, tokenLen.count);

		if (!StringUtils.isEmpty(data1)) {
			data1Slot = new RefHolder();
			// Unlike the required fields, result code 1 is not an error here, and no type check
			// runs in that case.
			result = Formula.parseInternal(app, data1, null, data1Slot, errorCharPos, tokenLen);
			if (result == 1) {
				// Result 1: take the formula held by the definition
				data1Slot.ref = app.valueHolder.ref;
			}
			else if (result != 0) {
				UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaData1"), result, data1, errorCharPos.count, tokenLen.count);
			}
			else if (data1Slot.ref.getType() != 1) {
				String [] formatArgs = {
						LanguageManager.getMainString("FormulaData1"),
						LanguageManager.getMainString("TypeString") };
				UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), 
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
			}
		}
		if (!StringUtils.isEmpty(data2)) {
			data2Slot = new RefHolder();
			result = Formula.parseInternal(app, data2, null, data2Slot, errorCharPos, tokenLen);
			if (result == 1) {
				// Result 1: take the formula held by the definition
				data2Slot.ref = app.valueHolder.ref;
			}
			else if (result != 0) {
				UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaData2"), result, data2, errorCharPos.count, tokenLen.count);
			}
			else if (data2Slot.ref.getType() != 1) {
				String [] formatArgs = {
						LanguageManager.getMainString("FormulaData2"),
						LanguageManager.getMainString("TypeString") };
				UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), 
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
			}
		}
		if (!StringUtils.isEmpty(duration)) {
			durationSlot = new RefHolder();
			result = Formula.parseInternal(app, duration, null, durationSlot, errorCharPos, tokenLen);
			if (result == 1) {
				// Result 1: take the formula held by the definition
				durationSlot.ref = app.valueHolder.ref;
			}
			else if (result != 0) {
				UserAction.appendFormulaError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), LanguageManager.getMainString("FormulaDuration"), result, duration, errorCharPos.count, tokenLen.count);
			}
			else if (durationSlot.ref.getType() != 2) {
				String [] formatArgs = {
						LanguageManager.getMainString("FormulaDuration"),
						LanguageManager.getMainString("TypeNumber") };
				UserAction.appendValidationError(errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), 
						StringUtils.formatPlaceholders(
								LanguageManager.getMainString("ValidErr_FormulaResWrongType"), formatArgs));
			}
		}

		// With no next connector the empty target "" is checked.
		UserAction.validateItemRef(app, errors, preSubsItemPath, lastSubItemPath, getName(), getDetail(), getNextTarget(), LanguageManager.getMainString("NextItem_Next"), level);

		return errors.toString();
	}

	public String getNextTarget() {
		return (nextConnector == null) ? "" : nextConnector.label;
	}

	/**
	 * Writes a CUSTOM-category record only when the helper allows custom metrics; subclasses may
	 * override this method to send elsewhere.
	 */
	protected void sendMetric(String eventType, String eventId, String data1, String data2, String duration) {
		if(MetricsLoggerHelper.shouldLogCustomMetric()) {
			MetricsLoggerHelper.writeMetricsRecordToFile(EventCategory.CUSTOM, eventType, eventId, data1, data2, duration);
		}
	}
}
