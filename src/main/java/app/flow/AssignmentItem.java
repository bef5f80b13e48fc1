/*
 * Runs a list of formula-to-target assignments against a client session, then sets the session
 * status to the label of the "next" connector. parseParams builds the first FormulaTarget from the
 * "t:" and "s:" parameters and also reads "next:". Each parseMoreParams call appends one more
 * FormulaTarget. getValidationMessages validates every item and counts those that reference a
 * control into execType, which execute reads to choose between assigning items one at a time or
 * batching them. Validation must therefore run before execute for batching to take effect.
 */
package app.flow;

import java.util.ArrayList;
import flow.UserAction;
import app.definition.Pair2;
import app.language.LanguageManager;
import util.StringBox;
import util.StringUtils;
import session.ClientSession;

public class AssignmentItem extends AppElement {
    /**
     * Assignments in the order they were parsed; execute processes them in this order and stops at
     * the first failure.
     */
    protected ArrayList<FormulaTarget> items;
    protected Pair2 next;
    private StringBox evaluator;
    /**
     * Number of control-referencing items found by the last validation; zero selects the
     * one-by-one path in execute, any other value selects the batched path.
     */
    private int execType;

    public AssignmentItem(String id, String detail) {
        super(id, detail);

        items = new ArrayList<FormulaTarget>();
        this.evaluator = new StringBox();
        this.execType = 0;
    }
    
    /**
     * An empty batch counts as success without calling the session, so a flush with nothing
     * pending is harmless.
     */
    private boolean evaluateItems(ArrayList<FormulaTarget> execItems, ClientSession session, UserAction app) {
        boolean result = true;

        if (execItems.size() > 0) {
            result = session.assignValues(execItems, app, this.evaluator);
        }

        return result;
    }

    private String getNextName() {
        String value = "";
    
        if (next != null) {
            value = next.label;
        }

        return value;
    }

    /* AppElement overrides. */
    @Override
    public boolean execute(ClientSession session, UserAction app) {
        boolean result;
        
        int assign;
        
        if (this.execType == 0) {
            /* Assign each item in turn. */
            for (assign = 0, result = true; result && (assign < items.size()); assign++) {
                result = items.get(assign).assignValue(session, app, this.evaluator);
            }
        } else {
            /* Batch consecutive items that reference controls. */
            result = true;
            // Consecutive control-referencing items are collected into a run, and a non-control
            // item flushes the run first. For example, with items A(ctrl), B(ctrl), C, D(ctrl): A
            // and B are collected, C flushes them as one batch and is then assigned alone, and D
            // is flushed after the loop.
            ArrayList<FormulaTarget> execItems = new ArrayList<FormulaTarget>(items.size());
            
            for (assign = 0; (result && (assign < items.size())); assign++) {
                FormulaTarget target = items.get(assign);
                
                if (target.getReferencesControl() != true) {
                    result = evaluateItems(execItems, session, app);
                    // The run is cleared even when the flush fails, so no item can be sent twice.
                    execItems.clear();
                    
                    if (result) {
                        result = target.assignValue(session, app, this.evaluator);
                    }
                } else {
                    execItems.add(target);
                }
            }
            
            // Flushes the trailing run of control-referencing items, which no later non-control
            // item would otherwise flush.
            if (result) {
                if (execItems.size() > 0) {
                    result = evaluateItems(execItems, session, app);
                }
            }
        }
        
        // The status is set whether or not the assignments succeeded.
        session.appState.status = getNextName();
            
        return result;
    }
    
    @Override
    public String getName() {
        return "Assignment";
    }


    @Override
    public String getParamSummary() {
        return evaluator.text;
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        FormulaTarget fi = new FormulaTarget();

        for (int index = 0; index < params.size(); index++) {
            String param = params.get(index);
            // Parameters have the form name:value and are split at the first colon, so a value may
            // itself contain colons. A parameter with an empty name or an empty value is ignored.
            int start = param.indexOf(':');

            if (start >= 1) {
                if (start != param.length() - 1) {
                    String name = param.substring(0, start);
                    String value = param.substring(start + 1);

                    if (name.equals("t")) {
                        fi.target = value;
                    } else if (name.equals("s")) {
                        fi.formula = UserAction.unquote(value);
                    } else if (name.equals("next")) {
                        this.next = parseConnector(value, "NextConnector");
                    }
                }
            }
        }
        
        // The first item is kept only if it has a target or a formula, whereas parseMoreParams
        // always appends its item.
        if ((StringUtils.isEmpty(fi.target) != true) || (StringUtils.isEmpty(fi.formula) != true)) {
            items.add(fi);
        }
        
        return true;
    }
    
    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        FormulaTarget fi = new FormulaTarget();
        
        for (int index = 0; index < params.size(); index++) {
            String param = params.get(index);
            int start = param.indexOf(':');

            if (start >= 1) {
                if (start != param.length() - 1) {
                    String name = param.substring(0, start);
                    String value = param.substring(start + 1);

                    if (name.equals("t")) {
                        fi.target = value;
                    } else if (name.equals("s")) {
                        fi.formula = UserAction.unquote(value);
                    }
                }
            }
        }
        
        items.add(fi);
        
        return true;
    }

    @Override
    public String getValidationMessages(UserAction app, String fmt, String prefix, int level) {
        StringBuilder sb = new StringBuilder();
        ArrayList<String> messages = new ArrayList<String>();

        int assign;
        String msg;
        FormulaTarget fi;
        // Resetting the count means that validating more than once does not add to the previous
        // total.
        this.execType = 0;

        for (assign = 0; assign < items.size(); assign++) {
            fi = items.get(assign);
            msg = fi.validate(app, fmt, prefix, level);

            if (fi.getReferencesControl()) {
                this.execType++;
            }
            
            if (StringUtils.isEmpty(msg) != true) {
                messages.add(msg);
            }
        }

        String[] buffer = new String[messages.size()];
        messages.toArray(buffer);
        // Item messages are joined with newlines; an empty item list leaves the builder empty
        // before the connector check.
        sb.append(StringUtils.join(String.valueOf('\n'), buffer));
        // Also checks that the next connector label refers to a valid item.
        UserAction.validateItemRef(app, sb, fmt, prefix, getName(), getDetail(), getNextName(), LanguageManager.getMainString("NextItem_Next"), level);


        return sb.toString();
    }
}
