/*
 * Finishes a subapplication step, optionally handing back a text return code. parseParams reads an
 * "rc" return-code formula and a "trsn" reason, getValidationMessages compiles the formula into
 * returnCodeEvaluator and rejects results that are not text, and execute evaluates it into
 * session.outputValue before requesting a redraw and choosing the outgoing transition from the
 * reason. returnCodeEvaluator is only filled by getValidationMessages, so a return code is
 * produced only if validation ran first on a non-empty formula.
 */
package app.flow;

import flow.UserAction;
import app.language.LanguageManager;
import com.brinetia.mobileclient.ui.TransitionAnimations;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

import java.util.ArrayList;

public class ExitSubscript extends AppElement {
    /**
     * Keys are matched against the lower-cased text before the colon, so "RC:..." matches this key
     * as well.
     */
    private static String returnCodeKey = "rc";
    private static String reasonKey = "trsn";
    private String returnCodeFormula;
    private String reason = "";
    private RefHolder returnCodeEvaluator = new RefHolder();

    public ExitSubscript(String id, String detail) {
        super(id, detail);
    }

    @Override
    public String getName() {
        return "ExitSubscript";
    }

    @Override
    public String getParamSummary() {
        return "";
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> paramList) {
        boolean valid = true;
        int i = 0;

        try {
            while (i < paramList.size()) {
                String param = paramList.get(i);
                int cpos = param.indexOf(':');

                // The colon must be neither first nor last: "rc:x" is read, while ":x" or "rc:" is
                // skipped without any error.
                if (cpos >= 1 && cpos != param.length() - 1) {
                    String idx = param.substring(0, cpos).toLowerCase();
                    String val = param.substring(cpos + 1);

                    if (idx.equals(returnCodeKey)) {
                        returnCodeFormula = UserAction.unquote(val);
                    } else if (idx.equals(reasonKey)) {
                        // Unlike the return code, the reason is kept exactly as written, quotes
                        // included.
                        reason = val;
                    }
                }
                i++;
            }
        } catch (Exception e) {
            // Any exception marks the load as failed and shows both the raw message and a
            // localized message naming this element and its id.
            valid = false;
            session.showError(e.getMessage());
            String[] pholders = {getName(), getId()};
            String msg = StringUtils.formatPlaceholders(LanguageManager.getString(0, "LoadingItem2Param"), pholders);
            session.showError(msg);
        }
        return valid;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> paramList) {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction def, String appId, String appTitle, int level) {
        StringBuilder sb = new StringBuilder();

        if (!StringUtils.isEmpty(returnCodeFormula)) {
            IntBox errpos = new IntBox();
            IntBox errlen = new IntBox();
            // A non-zero result is a parse error code, with errpos and errlen locating the faulty
            // part of the formula for the message.
            int parseResult = Formula.parseInternal(def, returnCodeFormula, null, returnCodeEvaluator, errpos, errlen);

            if (parseResult != 0) {
                UserAction.appendFormulaError(sb, appId, appTitle, getName(), getDetail(), LanguageManager.getMainString("FormulaRetCode"), parseResult, returnCodeFormula, errpos.count, errlen.count);
            } else if (returnCodeEvaluator.ref.getType() != 1) {
                // the return code formula must yield text (type 1)
                String[] pholders = {LanguageManager.getMainString("FormulaRetCode"), LanguageManager.getMainString("TypeString")};
                String msg = StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), pholders);
                UserAction.appendValidationError(sb, appId, appTitle, getName(), getDetail(), msg);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        // Null when no formula was given or it did not compile, in which case outputValue is left
        // untouched.
        if (returnCodeEvaluator.ref != null) {
            SessionHolder pval = new SessionHolder();

            if (returnCodeEvaluator.ref.evaluateWithResult(session, pval) != 0) {
                int i = 0;
                String msg = StringUtils.formatWithString(LanguageManager.getString(i, "EvalFormulaErr"), LanguageManager.getString(i, "FormulaRetCode"));
                session.showError(msg);
                // Stops here without the redraw or transition, so the subapplication is not left
                // when the return code cannot be evaluated.
                return false;
            } else {
                session.outputValue = pval.session.text;
            }
        }

        // Leaves the subapplication (its form's Unload handler runs first). The reason text selects
        // the outgoing transition animation.
        session.appState.redrawNeeded = true;
        session.transition = TransitionAnimations.transitionFor(reason, TransitionAnimations.Direction.Out);
        return true;
    }
}
