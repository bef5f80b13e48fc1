/*
 * Ends a subroutine in one of two ways. With an empty call history it works through the last of
 * the session's request queues: it moves on to the next queued field whose item exists, ends a
 * "Wire" subroutine by handing control back to the screen, or else closes the session or requests
 * a redraw. With a non-empty history it evaluates the optional return-value formula into
 * session.pendingTarget, pops the history and lets the calling SubroutineCall choose what runs
 * next. The return-value formula is compiled only by getValidationMessages from the "rc" text read
 * in parseParams, so validation must run before execute for a return value to be produced.
 */
package app.flow;

import flow.UserAction;
import app.language.LanguageManager;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import formula.Formula;
import session.ClientSession;
import session.Field2;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class ExitSubroutineItem extends AppElement {
    /**
     * Raw formula text taken from the "rc" parameter; it stays null when that parameter is absent.
     */
    private String returnCode;
    /**
     * Filled as a side effect of Formula.parseInternal during validation; execute reads it but
     * never compiles it.
     */
    private RefHolder returnValueFormula = new RefHolder();

    public ExitSubroutineItem(String id, String detail) {
        super(id, detail);
    }

    @Override
    public boolean execute(final ClientSession session, final UserAction application) {
        String err;

        // An empty history means there is no calling subroutine to return to, so this is an exit
        // from the top level.
        if (session.appState.historySize() == 0) {
            // Holding the lock on requestQueues across the size check, elementAt and poll keeps
            // other code that locks the same object from changing the queues in between.
            synchronized (session.requestQueues) {
                ConcurrentLinkedQueue<Field2> queue;
                int ssize = session.requestQueues.size();
                if (ssize > 0) {
                    // Captures the current field's secret and readOnly flags before the field is
                    // replaced, so they can still be passed to the screen afterwards.
                    final boolean[] flags = new boolean[] { false, false };
                    // Only the most recently added queue, the last element, is consulted.
                    queue = session.requestQueues.elementAt(ssize - 1);
                    if (queue.size() == 0) {
                        if (AppMain.currentActivity instanceof ClientAppScreenImpl) {
                            // Leaving the wire subroutine hands control back to the screen and ends execution
                            if ("Wire".equals(session.appState.currentField.displayName)) {
                                flags[0] = session.appState.currentField.secret;
                                flags[1] = session.appState.currentField.readOnly;
                                // Resetting the field, marking the state closed and clearing the
                                // status stop this flow once the screen has taken over.
                                session.appState.currentField = new Field2();
                                session.appState.closed = true;
                                ((ClientAppScreenImpl)AppMain.currentActivity).exitSubRoutineAsync(flags[0], flags[1]);                            
                                session.appState.status = "";
                                return true;
                            }
                            else if (session.appState.currentField.getDescription().equals("PullDown"))
                                ((ClientAppScreenImpl)AppMain.currentActivity).notifyRefreshCompleteAsync(session.appState.currentField.displayName);                     
                        }
                        // Non-wire case with nothing queued: the current field is cleared and
                        // control falls through to the echo check below.
                        session.appState.currentField = new Field2();
                    }
                    else {
                        // The polled field's qualified name becomes the status, which is the id of
                        // the item to run next.
                        session.appState.currentField = queue.poll();
                        session.appState.status = session.appState.currentField.getQualifiedName();    
                        AppElement itm = application.items.findById(session.appState.status);
                        while (itm == null && queue.size() > 0) { // skip queued fields whose item does not exist
                            session.appState.currentField = queue.poll();
                            session.appState.status = session.appState.currentField.getQualifiedName(); 
                            itm = application.items.findById(session.appState.status);
                        }
                        // A queued field with an existing item was found, so execution continues
                        // at that item.
                        if (itm != null)
                            return true;
                        // The queue was drained without finding an existing item, so the field is
                        // cleared and control falls through to the echo check.
                        session.appState.currentField = new Field2();
                    }
                }
            }
            // With echo enabled the session stays open and only a redraw is flagged; otherwise it
            // is closed and ended with exit code 2.
            if (session.appState.echoEnabled)
                session.appState.redrawNeeded = true;
            else {
                session.appState.closed = true;
                session.appState.status = "";
                session.exitWith(2);
            }
        }
        else {
            if (returnValueFormula.ref != null) {
                final SessionHolder sh = new SessionHolder();
                // A non-zero code from evaluateWithResult aborts the exit before the history is
                // popped, so the subroutine is not left.
                if (returnValueFormula.ref.evaluateWithResult(session, sh) != 0) {
                    err = StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaRetCode"));
                    session.reportError(err);
                    return false;
                }
                // The evaluated text is handed to the caller through pendingTarget.
                session.pendingTarget = sh.session.text;
            }
            // The popped entry is the id of the calling item; an empty id clears the status
            // instead of resuming a caller.
            String go2id = session.appState.popHistory();
            if (StringUtils.isEmpty(go2id))
                session.appState.status = "";
            else {
                // The cast requires that history entries name SubroutineCall items; selectNext
                // then sets where the caller continues.
                SubroutineCall js = (SubroutineCall) application.items.findById(go2id);
                js.selectNext(session);
            }
        }
        return true;
    }

    @Override
    public String getName() {
        return "ExitSubroutine";
    }

    @Override
    public String getParamSummary() {
        return "";
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
    	try {
	        for (int i = 0; i < params.size(); i++) {
                String param = params.get(i);
                // Parameters with no key, no colon or an empty value are skipped silently: "rc:"
                // and ":x" are ignored, while "rc:x" is read.
                int j = param.indexOf(':');
                if (j < 1 || j == (param.length() - 1))
                    continue;
	            String key = param.substring(0, j).toLowerCase();
	            String value = param.substring(j + 1);
	            if (key.equals("rc"))
	                returnCode = UserAction.unquote(value);
	        }
    	}
    	catch (Exception ex) {
            // Any exception while parsing reports both its message and an error naming this item,
            // then fails the load.
            session.reportError(ex.getMessage());
            session.reportError(StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), getName(), getId()));
            return false;
    	}    	
    	return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return true;
    }
    
    @Override
    public String getValidationMessages(UserAction app, String appId, String textId, int level) {
        String err;
        StringBuilder msg = new StringBuilder();
        IntBox errStart = new IntBox(), errEnd = new IntBox();
        
        // A level below 1 is reported as the item not being inside a subroutine.
        if (level < 1)
            UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("ValidErr_ItemNotInSub"));
        
        // Validation of the return value applies only when an "rc" formula was given.
        if (!StringUtils.isEmpty(returnCode)) {
            // Besides checking syntax, this call stores the compiled formula in
            // returnValueFormula, which execute later evaluates.
            int code = Formula.parseInternal(app, returnCode, null, returnValueFormula, errStart, errEnd);            
            if (code != 0)
                UserAction.appendFormulaError(msg, appId, textId, getName(), getDetail(), LanguageManager.getMainString("FormulaRetCode"), code, returnCode, errStart.count, errEnd.count);
            else if (returnValueFormula.ref.getType() != 1) {
                String[] placeholders = new String[] { LanguageManager.getMainString("FormulaRetCode"), LanguageManager.getMainString("TypeString") };
                err = LanguageManager.getMainString("ValidErr_FormulaResWrongType");
                err = StringUtils.formatPlaceholders(err, placeholders);
                UserAction.appendValidationError(msg, appId, textId, getName(), getDetail(), err);
            }
        }
        
        return msg.toString();        
    }
}
