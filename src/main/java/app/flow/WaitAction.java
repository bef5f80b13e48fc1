/*
 * Runs a timed step over the inherited formula targets. parseParams reads an optional dur value
 * and then hands every parameter to the base class, which fills the items list that execute later
 * reads. execute passes only the targets that reference a control, together with that duration, to
 * the session's animation playback, then routes to the inherited next connector. Naming, summary
 * and validation come straight from the base class.
 */
package app.flow;

import flow.UserAction;
import session.ClientSession;

import java.util.ArrayList;

public final class WaitAction extends AssignmentItem {

    private int duration = 0;

    public WaitAction(String id, String detail) {
        super(id, detail);
    }

    @Override
    public boolean execute(ClientSession session, UserAction definition) {

        boolean result = true;
        // Sized to items.size() because at most every target is kept.
        ArrayList<FormulaTarget> controlIds = new ArrayList<FormulaTarget>(items.size());

        // filter UI specifiers
        for (FormulaTarget target : items) {
            if (target.getReferencesControl()) {
                controlIds.add(target);
            }
        }

        // if UI specifiers available then apply them
        if (controlIds.size() > 0) {
            try {
                result = session.playAnimations(controlIds, duration);

            } catch (Exception e) {
                // print the stack trace and report failure
                e.printStackTrace();
                result = false;
            }
        }

        // Runs even when playback failed; an unset connector yields an empty ID.
        session.appState.status = this.next == null ? "" : this.next.label;
        return result;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public String getParamSummary() {
        return super.getParamSummary();
    }

    @Override
    public boolean parseParams(ClientSession session, ArrayList<String> params) {
        int separatorIndex;
        String key, value;

        for (int index = 0; index < params.size(); index++) {
            String param = params.get(index);
            separatorIndex = param.indexOf(':');

            if ((separatorIndex >= 1) && (separatorIndex != param.length() - 1)) {
                // The key is matched case-sensitively, and a non-numeric dur value makes
                // Integer.valueOf throw out of this method.
                key = param.substring(0, separatorIndex);
                value = param.substring(separatorIndex + 1);

                // wait duration
                if (key.equals("dur")) {
                    this.duration = Integer.valueOf(value);
                }
            }
        }

        return super.parseParams(session, params);
    }

    @Override
    public boolean parseMoreParams(ClientSession session, ArrayList<String> params) {
        return super.parseMoreParams(session, params);
    }

    @Override
    public String getValidationMessages(UserAction definition, String appDefinitionName,
                                        String itemName, int level) {
        return super.getValidationMessages(definition, appDefinitionName, itemName, level);
    }
}
