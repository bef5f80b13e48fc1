/*
 * Fades one container's opacity from its current value to the `value` attribute, after an optional
 * delay. execute resolves the target, reads the numbers and builds an ObjectAnimator with this
 * action as listener. It then posts a LayoutTask that raises or shows the target and starts the
 * animator. onAnimationEnd writes the final alpha into the target's attributes and hides a fully
 * faded target; a cancel only completes. animatedTarget and endAlpha carry the state between
 * execute and those callbacks.
 */
package app.action;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import app.core.ApplicationContext;
import app.nodes.LayoutTask;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * This class implements the alpha action tag.
 */
public class AlphaTag extends Action {

    private float startAlpha;
    private float endAlpha;
    private double duration;
    private WireContainer animatedTarget=null;

    /**
     * Instantiate the action.
     *
     * @param parent Parent action (possibly null)
     * @param tagProperties Properties of the action
     */
    public AlphaTag(ActionManager actionManager, Action parent, Map<String, String> tagProperties) {
        super(actionManager, parent, tagProperties);
    }

    /**
     * Animate the alpha of the target container.
     *
     * @param container Container object (null for global scope)
     */
    @Override
    public void execute(WireContainer container) {
        mergeAttributes();

        // Without a target the action completes at once and no animator is built, so no listener
        // callback fires for this run.
        WireContainer target = resolveTarget(container);
        animatedTarget = target;

        if (target == null) {
            Logger.warn("Alpha", "Alpha action target was not found: " + getProperties().getAttribute("target", getContainer()));
            complete(container);
            return;
        }

        startAlpha = target.getAlpha();

        String endAlphaStr = getProperties().getAttribute("value", target);

        // A missing value fades to fully transparent, and onAnimationEnd then hides the target
        // because endAlpha is 0.
        if (endAlphaStr == null) {
            endAlpha = 0.0f;
        }
        else {
            try {
                // A value that is not a number ends the action without animating, leaving the
                // target's alpha unchanged.
                endAlpha = Float.parseFloat(endAlphaStr);
            } catch (NumberFormatException exception) {
                Logger.warnFormat("Alpha", "Alpha tag received an invalid `value` attribute: %s.", endAlphaStr);
                complete(container);
                return;
            }
        }

        // time and delay are in seconds: time "0.5" and delay "2" give a 500 ms duration and a
        // 2000 ms start delay.
        if (getProperties().hasAttribute("time"))
            duration = getProperties().getFloat("time", target);
        else
            duration = 0.0;

        double totalTime = getProperties().hasAttribute("delay") ? getProperties().getFloat("delay", target) * 1000.0 : 0.0;

        animator = ObjectAnimator.ofFloat(target, "alpha", new float[]{startAlpha, endAlpha});

        // Kept so the animation callbacks complete the action with the same container that execute
        // received.
        this.container = container;

        Logger.info("Alpha", String.format("Setting alpha of %s from %f to %f.", target.getName(), startAlpha, endAlpha));

        animator.setDuration((long) (duration * 1000.0));
        animator.addListener(this);
        animator.setStartDelay((long) totalTime);

        this.container.evaluateAllAttributes();

        ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(this.container) {
            @Override
            public void execute() {
                if (properties.getAttribute("tofront", animatedTarget) != null && properties.getAttribute("tofront", animatedTarget).equalsIgnoreCase("yes"))
                    animatedTarget.bringToFront();
                // The target is shown before the animator starts, so a fade-in is visible as the
                // alpha rises.
                if (endAlpha > 0 && animatedTarget != null)
                    animatedTarget.show();
                animator.start();
            }
        });

        // The target is registered under the tostate name as soon as the animation is posted, not
        // when it ends.
        if (properties.hasAttribute("tostate")) {
            String toState = properties.getAttribute("tostate", target);

            if (toState != null && toState.length() > 0) {
                target.getParentContainer().registerNamedChild(toState, target);
            }
        }
    }

    /**
     * A cancelled run completes without writing the alpha attribute or hiding the target.
     */
    @Override
    public void onAnimationCancel(Animator anim) {
        complete(container);
    }

    @Override
    public void onAnimationEnd(Animator anim) {
        // Storing the end alpha as an attribute keeps the faded value on later evaluation; the
        // finally runs complete even if hiding or finishing throws.
        if (animatedTarget != null) animatedTarget.getAttributeManager().setAttribute("alpha", String.valueOf(endAlpha));
        try {
            if (endAlpha == 0 && animatedTarget != null)
                animatedTarget.hide();
            ApplicationContext.getInstance().getSessionStore().finishContainer(animatedTarget);
        } finally {
            complete(container);
        }
    }
}
