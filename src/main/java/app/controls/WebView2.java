/*
 * A web view control with one formula property, WebURL, that passes through three steps.
 * parseProperties stores the "wvu" text in url. validate parses url into urlExpr and checks that
 * it yields a string. evaluateFormulas evaluates urlExpr and stores the result in the session
 * under the control id plus ".WebURL", so validate has to run first.
 */
package app.controls;

import java.util.ArrayList;

import flow.UserAction;
import app.flow.BaseControl;
import app.language.LanguageManager;
import formula.Formula;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class WebView2 extends BaseControl {
	/**
	 * Stays null until a "wvu" entry that carries a value is parsed.
	 */
	private String url;
	private RefHolder urlExpr;
	public WebView2() {
		this.urlExpr = new RefHolder();
		this.properties.add(new PropertyDef("WebURL", 6, 0));
	}

	@Override
	public String getItemType() {
		return "FCWebView";
	}

    @Override
	public boolean evaluateFormulas(final ClientSession session) {
        final SessionHolder value = new SessionHolder();
        // A nonzero code means evaluation failed. A localized message naming WebURL is reported,
        // and false is returned before anything is stored or the base evaluation runs.
        if (this.urlExpr.ref.evaluateWithResult(session, value) != 0) {
            session.reportError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"),
                    StringUtils.formatWithString(LanguageManager.getString(0, "FormulaSpecProperty"), "WebURL")));
            return false;
        }
        // For an id of web1, the key is "web1.WebURL".
        session.appState.protocolMappings.put(String.valueOf(id) + ".WebURL", value.session);
        return super.evaluateFormulas(session);
    }
    
    /**
     * Validates the WebURL formula and its result type, then appends the base validation.
     */
    @Override
    public String validate(UserAction appDef, String newVersionSleIndicator) {
        StringBuilder sb = new StringBuilder();
    
        final IntBox errorStart = new IntBox();
        final IntBox errorLen = new IntBox();
        // A return of 1 takes the expression from appDef.valueHolder. Other nonzero returns are
        // syntax errors reported with their position. A return of 0 leads to the type check below,
        // where code 1 is the one reported as TypeString.
        int ret = Formula.parseInternal(appDef, this.url, null, this.urlExpr, errorStart, errorLen);
        if (ret == 1) // Success with special return
        {
            this.urlExpr.ref = appDef.valueHolder.ref;
        }
        else if (ret != 0) // Syntax error
        {
            String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                    "WebURL");
            UserAction.appendFormulaError(sb, newVersionSleIndicator, "", getItemType(), this.id, propName, ret,
                    this.url, errorStart.count, errorLen.count);
        }
        else // Formula syntax correct. Now let's check it's result type
        {
            if (this.urlExpr.ref.getType() != 1) {
                String propName = StringUtils.formatWithString(LanguageManager.getMainString("FormulaSpecProperty"),
                        "WebURL");
                String[] placeholders = { propName, LanguageManager.getMainString("TypeString") };
                LanguageManager.getMainString("TypeString");
                String errorMsg = StringUtils.formatPlaceholders(
                        LanguageManager.getMainString("ValidErr_FormulaResWrongType"), placeholders);
                UserAction.appendValidationError(sb, newVersionSleIndicator, "", getItemType(), this.id,
                        errorMsg);
            }
        }
    
        // Tail information
        final String s2 = super.validate(appDef, newVersionSleIndicator);
        // Base messages follow the formula messages, with a newline only when both are non-empty.
        if (!StringUtils.isEmpty(s2)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(s2);
        }
        return sb.toString();
    }

    public void parseProperties(final ArrayList<String> props) {
        for (int i = 0; i < props.size(); i++) {
            final String s = props.get(i);
            final int index = s.indexOf(':');
            // entries without a name or without a value are skipped
            if (index >= 1 && index != s.length() - 1) {
                final String name = s.substring(0, index);
                final String value = s.substring(index + 1);
                if (name.equals("wvu")) {
                    this.url = UserAction.unquote(value);
                }
                else {
                    setProperty(name, value);
                }
            }
        }
    }

}
