/*
 * Branching flow element that chooses the next item by evaluating a boolean formula. parseParams
 * reads the condition text and the true and false connectors. getValidationMessages compiles the
 * condition into the shared formula holder and checks its type and both targets. execute evaluates
 * the formula and writes the chosen connector's label into session.appState.status, reusing the
 * formula compiled during validation and parsing it only when the holder is still empty.
 */
package app.flow;

import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import formula.Formula;
import java.util.ArrayList;
import session.ClientSession;
import util.IntBox;
import util.RefHolder;
import util.SessionHolder;
import util.StringUtils;

public final class ConditionalIf extends AppElement
{
    public ConditionalIf(String id, String detail)
    {
        super(id, detail);
    }

    @Override
    public String getName()
    {
        return "ConditionalIf";
    }

    /**
     * Returns the empty string when no true connector was parsed, and execute then stores that
     * empty label as the next status.
     */
    private String getTrueNext()
    {
        return this.trueConnector == null ? "" : this.trueConnector.label;
    }

    private String getFalseNext()
    {
        return this.falseConnector == null ? "" : this.falseConnector.label;
    }

    @Override
    public String getParamSummary()
    {
        return this.result;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params)
    {
        // Each parameter has the form name:value, with the name matched ignoring case; entries
        // without a colon or with an unknown name are ignored, a repeated name overwrites the
        // earlier value, and the method returns true in every case.
        for (int i = 0; i < params.size(); i++)
        {
            String param = params.get(i);
            int pos = param.indexOf(':');
            if (pos > -1)
            {
                String paramName = param.substring(0, pos);
                String paramValue = param.substring(pos + 1);
                if (paramName.toLowerCase().equals("cond"))
                {
                    this.condition = UserAction.unquote(paramValue);
                }
                else if (paramName.toLowerCase().equals("true"))
                {
                    this.trueConnector = parseConnector(paramValue, "TrueConnector");
                }
                else if (paramName.toLowerCase().equals("false"))
                {
                    this.falseConnector = parseConnector(paramValue, "FalseConnector");
                }
            }
        }
        return true;
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> errors)
    {
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String indent, String spacing, int level)
    {
        StringBuilder errors = new StringBuilder();
        IntBox errorStart = new IntBox(), errorLength = new IntBox();
        // A successful parse leaves the compiled condition in this.formula, where execute picks it
        // up.
        int formulaError = Formula.parseInternal(app, this.condition, null, this.formula, errorStart, errorLength);
        if (formulaError != 0)
        {
            String fieldDesc = LanguageManager.getMainString("FormulaCondition");
            UserAction.appendFormulaError(errors, indent, spacing, getName(), getDetail(), fieldDesc, formulaError, this.condition, errorStart.count, errorLength.count);
        }
        // The condition has to evaluate to a boolean (type 2).
        else if (this.formula.ref.getType() != 2)
        {
            UserAction.appendValidationError(errors, indent, spacing, getName(), getDetail(), LanguageManager.getMainString("ValidErr_CondWrongType"));
        }
        UserAction.validateItemRef(app, errors, indent, spacing, getName(), getDetail(), getTrueNext(), LanguageManager.getMainString("NextItem_True"), level);
        UserAction.validateItemRef(app, errors, indent, spacing, getName(), getDetail(), getFalseNext(), LanguageManager.getMainString("NextItem_False"), level);
        return errors.toString();
    }

    @Override
    public boolean execute(ClientSession session, UserAction app)
    {
        SessionHolder result = new SessionHolder();
        // The holder is still empty when validation has not run for this element.
        if (this.formula.ref == null)
        {
            Formula.parse(app, this.condition, null, this.formula);
        }
        Formula formula = this.formula.ref;
        if (formula.evaluateWithResult(session, result) != 0)
        {
            session.addError(StringUtils.formatWithString(LanguageManager.getString(0, "EvalFormulaErr"), LanguageManager.getString(0, "FormulaCondition")));
            return false;
        }
        // Builds the text returned by getParamSummary; for condition x>1 evaluating to 1 it reads
        // "Conditional Formula [x>1];Conditional Result [True]".
        this.result = String.format("Conditional Formula [%s];Conditional Result [%s]", this.condition, result.session.number != 0 ? "True" : "False");
        // Only a result of exactly 0 takes the false branch; any other number, such as -1 or 5,
        // takes the true branch.
        if (result.session.number == 0)
        {
            session.appState.status = getFalseNext();
        }
        else
        {
            session.appState.status = getTrueNext();
        }
        return true;
    }

    /**
     * Raw condition text as read by parseParams, before compilation.
     */
    private String condition;
    private String result = "";
    private Pair2 trueConnector;
    private Pair2 falseConnector;
    /**
     * Compiled condition, shared between getValidationMessages, which fills it, and execute, which
     * reads it.
     */
    private RefHolder formula = new RefHolder();
}
