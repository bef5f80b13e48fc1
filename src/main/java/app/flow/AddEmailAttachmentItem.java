/*
 * Evaluates an attachment formula when the step runs and adds the resulting path, as a single key,
 * to the group registered under the target item id. It then continues on the "next" connector.
 * parseParams stores the target id ("eid"), the formula text ("att") and the connector.
 * getValidationMessages checks that the target is an EmailStep and parses the formula into
 * formulaResult. execute evaluates the Formula in formulaResult.ref, which the shown code fills
 * only through Formula.parseInternal during validation, so validation has to run before execute.
 */
package app.flow;

import com.brinetia.mobileclient.appmain.AppMain;

import java.util.ArrayList;
import java.util.Locale;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import session.ClientSession;
import formula.Formula;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

@SuppressWarnings({"MagicNumber", "WeakerAccess", "UnusedDeclaration"})
public final class AddEmailAttachmentItem extends AppElement {
    /**
     * external item key|id
     */
    private String targetItemId;

    /**
     * formula string that resolves to the attachment path
     */
    private String attachmentFormula;

    /**
     * onNext connector
     */
    private Pair2 nextConnector;

    /**
     * work variable for formula evaluation
     */
    private RefHolder formulaResult;

    public AddEmailAttachmentItem(String id, String detail) {
        super(id, detail);
        // The one holder is shared across calls: validation writes the parsed formula into it, and
        // every execute reads it back.
        formulaResult = new RefHolder();
    }

    private String getNextLabel() {
        return nextConnector == null ? "" : nextConnector.label;
    }

    // paths inside the domain folder are stored without their file extension
    private String toRelativePath(String path) {
        String result = path;
        // An empty path is returned as it is.
        if (!StringUtils.isEmpty(path)) {
            // Only paths that begin with the current user's company value are trimmed; all other
            // paths keep their extension.
            String domainPath = AppMain.controller.getCurrentUser().getCompany();
            if (path.startsWith(domainPath)) {
                // The cut is at the last dot anywhere in the path, e.g. "<company>/docs/a.b.pdf"
                // becomes "<company>/docs/a.b". A path with no dot is unchanged.
                int pos = path.lastIndexOf('.');
                if (pos >= 0) {
                    result = path.substring(0, pos);
                }
            }
        }
        return result;
    }

    @Override
    public boolean execute(ClientSession session, UserAction def) {
        SessionHolder sh = new SessionHolder();
        ArrayList<String> keyList = new ArrayList<String>();
        // A nonzero result means evaluation failed. The error names the attachment formula, and
        // execute returns false without touching the status.
        if (formulaResult.ref.evaluateWithResult(session, sh) != 0) {
            session.reportError(
                    StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                            LanguageManager.getString(0, "FormulaAttachment")
                    )
            );
            return false;
        }
        // The evaluated text, trimmed by toRelativePath, is the only key in the list handed to
        // addUserGroup.
        keyList.add(toRelativePath(sh.session.text));
        session.addUserGroup(targetItemId, keyList);
        session.appState.status = getNextLabel();
        return true;
    }

    @Override
    public String getName() {
        return "AddEmailAttachment";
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
                // Find the colon separating the parameter name from its value.
                int colonPos = param.indexOf(':');
                if (colonPos < 1 || colonPos == param.length() - 1) {
                    continue; // malformed parameter, skip it.
                }
                // Locale.US keeps the lowercasing independent of the device language, so keys such
                // as "EID" still match under locales with unusual case rules.
                String key = param.substring(0, colonPos).toLowerCase(Locale.US);
                String value = param.substring(colonPos + 1);

                if (key.equals("next")) {
                    nextConnector = parseConnector(value, "NextConnector");
                } else if (key.equals("eid")) {
                    targetItemId = value;
                } else if (key.equals("att")) {
                    // The formula text goes through UserAction.unquote before it is stored; it is
                    // parsed only later, during validation.
                    attachmentFormula = UserAction.unquote(value);
                }

            }
        } catch (Exception exception) {
            session.reportError(exception.getMessage());
            String[] args = {getName(), getId()};
            session.reportError(
                    StringUtils.formatPlaceholders(LanguageManager.getMainString("LoadingItem2Param"), args)
            );
            return false;
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        // Unlike AboutBoxItem, this step returns false here.
        return false;
    }

    @Override
    public String getValidationMessages(UserAction app, String prefix, String suffix, int level) {
        StringBuilder sb = new StringBuilder();
        AppElement ae;
        IntBox errPosition = new IntBox();
        IntBox errCode = new IntBox();

        // The three target checks form one chain, so at most one target error is reported: missing
        // id, unknown id, or an item that is not an EmailStep.
        if (StringUtils.isEmpty(targetItemId)) {
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    LanguageManager.getMainString("ValidErr_NoTarget"));
        } else if ((ae = app.items.findById(targetItemId)) == null) {
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    LanguageManager.getMainString("ValidErr_UnrecogTarget"));
        } else if (!(ae instanceof EmailStep)) {
            UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                    StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_ItemNotOneItem"), targetItemId, getName()));
        }
        // The formula is parsed whatever the target checks found. On failure, errPosition and
        // errCode carry the details that appendFormulaError prints.
        int status = Formula.parseInternal(app, attachmentFormula, null, formulaResult, errPosition, errCode);
        if (status != 0) {
            UserAction.appendFormulaError(sb, prefix, suffix, getName(), getDetail(),
                    LanguageManager.getMainString("FormulaAttachment"), status, attachmentFormula, errPosition.count, errCode.count);
        } else {
            // A parsed formula whose type is not 1 gets the wrong-type message naming the string
            // type.
            if (formulaResult.ref.getType() != 1) {
                UserAction.appendValidationError(sb, prefix, suffix, getName(), getDetail(),
                        StringUtils.formatPlaceholders(LanguageManager.getMainString("ValidErr_FormulaResWrongType"), LanguageManager.getMainString("FormulaAttachment"), LanguageManager.getMainString("TypeString")));
            }
        }
        // The "next" label is always checked, even when earlier errors were appended.
        UserAction.validateItemRef(app, sb, prefix, suffix, getName(), getDetail(), getNextLabel(),
                LanguageManager.getMainString("NextItem_Next"), level);

        return sb.toString();
    }
}
