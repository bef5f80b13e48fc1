package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import app.license.ResultCode;
import formula.Formula;
import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;
import util.RefHolder;
import util.SessionHolder;

/**
 * Function call ("fcall") element: sends a custom request to the platform server for a library
 * function and keeps the reply for the flow. Its field layout describes the returned record, held
 * either in a record set (the default) or, with "mem", in an in-memory record tree.
 */
public class QuerySource extends AppElement {

	public FieldLayout dataSet = null;
	public boolean inMemory = false;
	public boolean nested = false;
	public boolean active = true;
	public RecordTree tree = null;
	public RecordTree nestedTree = null;

	private String libraryName = "";
	private String libraryData = "";
	private String repositoryName = "";
	private String secretKey = "";
	private final RefHolder customValue = new RefHolder();
	private String customSource = "";
	private Pair2 nextConnector;
	private Pair2 errorConnector;
	private String lastReply = "";

	public QuerySource(String id, String detail) {
		super(id, detail);
	}

	@Override
	public boolean execute(ClientSession s, UserAction appDef) {
		String value = "";
		if (customValue.ref == null && customSource.length() > 0) {
			Formula.parse(appDef, customSource, null, customValue);
		}
		if (customValue.ref != null) {
			SessionHolder result = new SessionHolder();
			if (customValue.ref.evaluateWithResult(s, result) != 0) {
				s.reportError(String.format(LanguageManager.getString(0, "EvalFormulaErr"), getName()));
				return false;
			}
			value = result.session.text;
		}
		StringBuilder reply = new StringBuilder();
		ArrayList<String> notices = new ArrayList<String>();
		ResultCode code = s.commClient.sendCustomRequest(libraryName, libraryData, repositoryName, getId(), value,
				"", "", "", "", reply, notices, secretKey);
		if (code != ResultCode.OK) {
			s.appState.errorMessage = notices.isEmpty() ? String.valueOf(code) : notices.get(0);
			s.appState.status = label(errorConnector);
			return true;
		}
		lastReply = reply.toString();
		s.appState.attributes.put(getId() + ".reply", lastReply);
		s.appState.errorCode = 0.0D;
		s.appState.errorMessage = "";
		s.appState.status = label(nextConnector);
		return true;
	}

	private static String label(Pair2 connector) {
		return connector == null ? "" : connector.label;
	}

	@Override
	protected String getParamSummary() {
		return String.format("Library [%s];Repository [%s];Value [%s];Reply length [%d];",
				libraryName, repositoryName, customSource, lastReply.length());
	}

	@Override
	public String getName() {
		return "FunctionCall";
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		for (String param : params) {
			int pos = param.indexOf(':');
			if (pos <= 0) {
				continue;
			}
			String name = param.substring(0, pos).toLowerCase(Locale.US);
			String value = param.substring(pos + 1);
			if (name.equals("fld")) {
				try {
					dataSet = FieldLayout.parse(session, value);
				} catch (Exception e) {
					return false;
				}
			} else if (name.equals("lib")) {
				libraryName = value;
			} else if (name.equals("data")) {
				libraryData = value;
			} else if (name.equals("repo")) {
				repositoryName = value;
			} else if (name.equals("key")) {
				secretKey = value;
			} else if (name.equals("val")) {
				customSource = value;
				customValue.ref = null;
			} else if (name.equals("mem")) {
				inMemory = value.equals("1") || value.equalsIgnoreCase("true");
			} else if (name.equals("next")) {
				nextConnector = AppElement.parseConnector(value, "NextConnector");
			} else if (name.equals("err")) {
				errorConnector = AppElement.parseConnector(value, "ErrorConnector");
			}
		}
		if (dataSet == null) {
			dataSet = new FieldLayout(1);
		}
		tree = new RecordTree(dataSet);
		return true;
	}

	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String formName, String layoutName, int level) {
		StringBuilder result = new StringBuilder();
		UserAction.validateItemRef(appDef, result, formName, layoutName, getName(), getDetail(), label(nextConnector), LanguageManager.getMainString("NextItem_Next"), level);
		return result.toString();
	}
}
