/*
 * Reads the lhs, operator and rhs properties, evaluates them with ConditionEvaluator, and runs all
 * child actions when the condition holds. When it fails, only the ElseAction children run, and
 * each is flagged with "rw_execute_else" before it executes. A missing lhs, a missing rhs, a
 * missing or empty operator, or having no children completes this action at once without running
 * anything. Completion comes directly, through runChildren, or from the listener attached to an
 * else child.
 */
package app.action;

import java.util.Map;

import app.nodes.ConditionEvaluator;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

/**
 *  Conditional action; runs its children or an else branch.
 *
 *
 */
public class IfConditionalAction extends Action
{

    private boolean conditionMet;


    public IfConditionalAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }


    @Override
    public void execute(WireContainer container)
    {
        mergeAttributes();

        // These values resolve against the action's container field, not the container passed to
        // execute.
        String lhs = getProperties().getValue("lhs", this.container);
        String rhs = getProperties().getValue("rhs", this.container);
        String op = getProperties().getValue("operator", this.container);

        if (lhs == null)
        {
            Logger.warn("IfConditional", "Required attribute 'lhs' is not present: " + lhs);
            complete(container);
            return;
        }
        else if (rhs == null)
        {
            Logger.warn("IfConditional", "Required attribute 'rhs' is not present.");
            complete(container);
            return;
        }
        else if (op == null || op.isEmpty())
        {
            Logger.warn("IfConditional", "Required attribute 'operator' is not present or is invalid.");
            complete(container);
            return;
        }

        conditionMet = ConditionEvaluator.evaluate(lhs, rhs, op);

        Logger.info("IfConditional", String.format("The condition %s %s %s evaluated to %s.", lhs, op, rhs, conditionMet));

        // With no children there is nothing to run, so the action completes even when the
        // condition is true.
        if (children.size() == 0)
        {
            complete(container);
        }
        else if (conditionMet)
        {
            runChildren(container);
        }
        else
        {
            // run records whether any ElseAction was found. Without one, the false branch must
            // call complete itself, or the action would never finish.
            boolean run = false;

            for (Action action : children)
            {

                if (action instanceof ElseAction)
                {
                    // The else child's completion completes this action using the container field.
                    // Each else child gets its own listener, so several else children each call
                    // complete.
                    action.addListener(new ActionListener()
                    {
                        @Override
                        public void onActionComplete(Action action)
                        {
                            complete(IfConditionalAction.this.container);
                        }
                    });

                    // The flag is set before execute so that the else child can see it was started
                    // by the false branch. Children that are not ElseAction are skipped in this
                    // branch.
                    action.getProperties().setValue("rw_execute_else", "true");
                    action.execute(container);
                    run = true;
                }
            }

            if (run == false)
            {
                complete(container);
            }
        }
     }
}
