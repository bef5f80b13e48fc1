/*
 * Flow element that reads a field reference ("fld") and a next connector ("next") from its
 * parameters, then wraps that field layout in a RecordTree exposed as resultSet. On execution it
 * only moves the session status to the next connector's label. Validation checks the next target
 * and reports an error when the referenced layout has no fields. getValidationMessages reads
 * fieldRef, which parseParams assigns when it finishes without an exception.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import java.util.ArrayList;
import java.util.Locale;
import session.ClientSession;

public class ObjectReference extends AppElement {
	
	private Pair2 nextConnector  = null;


	private FieldLayout fieldRef; // reference to the object and the list of references that way
	/**
	 * Null until parseParams completes and builds it from fieldRef.
	 */
	public RecordTree resultSet = null;

	public ObjectReference (String id, String detail){
		super(id,detail);
	}

	@Override
	public boolean execute(ClientSession session, UserAction appDef) {
        
		session.appState.status = getNextValue();
		return true;


	}

	@Override
	public String getName() {
		return "ObjectReference";
	}

	@Override
	protected String getParamSummary() {
		String result;
		result = "ObjectReferenceObject ID :"+getId();
		return result;
	}

	@Override
	public boolean parseParams(ClientSession session, ArrayList<String> params) {
		try {
			for (int j = 0; j < params.size(); j++) {
				String param = params.get(j);
				
				// try to split stupidly first without quotation marks processing
				int pos = param.indexOf(':');
				String name;
				String value;
				if( pos != -1 ) {
					// an entry starting with ':' is skipped
					if( pos == 0 ) 	continue;
					
					name = param.substring(0, pos).toLowerCase(Locale.US);
					value = param.substring(pos+1);
				}
				
				// an entry without ':' is skipped
				if( pos == -1 ) continue;
				// Only the text before the first ':' is the name, lowercased with Locale.US so
				// that matching does not depend on the default locale. For example, "FLD:a:b"
				// gives the name "fld" and the value "a:b".
				name = param.substring(0, pos).toLowerCase(Locale.US);
				value = param.substring(pos+1);
				if (name.equals("fld")) {
					fieldRef = FieldLayout.parse(session, value);
				}
				else if (name.equals("next")) {
					nextConnector = AppElement.parseConnector(value, "NextConnector");
				}

			}

		} catch (Exception exc) {
		
			// An exception from either parse helper ends parsing with false, and resultSet is not
			// built.
			return false;
		}

		// ensure fieldRef initialization
		if( fieldRef == null ) {
			// Without an "fld" entry, a FieldLayout(1) is used so that RecordTree always receives
			// a layout.
			fieldRef = new FieldLayout(1);
		}
		resultSet = new RecordTree(fieldRef);
		return true;
	}
	@Override
	public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
		
		return true;
	}

	@Override
	public String getValidationMessages(UserAction appDef, String sFormName, String layoutName, int level) {
		StringBuilder sResult = new StringBuilder();
		UserAction.validateItemRef(appDef,sResult,sFormName, layoutName,getName(), getDetail(),getNextValue(),LanguageManager.getMainString("NextItem_Next"),level);
        // An empty field list means no target data set was chosen.
        if (fieldRef.fields.isEmpty()) {
            UserAction.appendValidationError(sResult, sFormName, layoutName, getName(), getDetail(), LanguageManager.getMainString("ValidErr_TargetDataSetNotDefined"));
        }
		return sResult.toString();
	}

	protected String getNextValue() {
		return nextConnector == null ? "" : nextConnector.label;
	}
}
