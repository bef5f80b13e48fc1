/*
 * Animates a container's height and width in pixels toward sizes given as percentages of its
 * parent or as density-independent numbers, with optional landscape-only values. execute builds
 * one int animator per requested dimension, plays them together in an AnimatorSet on the UI
 * thread, and registers this action as listener on the set and on each animator. onAnimationEnd
 * acts only on the set's end. It writes the requested size strings back onto the target,
 * re-evaluates them, measures and finishes the parent or the target, then completes.
 * animatedTarget carries the target from execute to that callback.
 */
package app.action;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;

import app.core.ApplicationContext;
import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.PlacePanel;
import com.obsavio.android.container.WireContainer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * This class implements the <scale> action.
 */
public class ScaleTag extends Action {
    /**
     * Instantiate the action.
     * @param parent Parent action (possible null)
     * @param properties Properties of the action
     */
    public ScaleTag(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    /**
     * Convert the value to pixels according to the context.
     * @param container Container object
     * @param value The value string (e.g. "10%")
     * @return The number of pixels
     */
    private int toHeightPixels(WireContainer container, String value) {
        // Percentages are taken of the parent's height: "25%" with an 800-pixel parent gives 200.
        int windowHeight = container.getParentHeight();
        int pixels = 0;

        try {
            int index = value.indexOf('%');

            // index must be above 0, so a bare "%" falls to the other branch, fails to parse and
            // yields 0.
            if (index > 0) {
                float percentage;

                // A decimal percentage is first rounded to a whole one: "12.6%" becomes 13%, so a
                // 1000-pixel parent gives 130.
                if (value.indexOf('.') > 0) {
                    percentage = (int)(Float.parseFloat(value.substring(0, index)) + 0.5f);
                }
                else {
                    percentage = Integer.parseInt(value.substring(0, index));
                }

                pixels = (int)(windowHeight * (percentage / 100.0f));
            }
            else {
                // A "px" suffix is only stripped; the number is still passed through dpToPx, as a
                // bare "48" would be.
                if (value.indexOf("px") > 0)
                    value = value.substring(0, value.indexOf("px"));

                pixels = DisplayUtil.dpToPx(Integer.parseInt(value));
            }
        } catch (NumberFormatException ex) {
            // An unparseable value returns 0, which then becomes the animation's end size.
            Logger.warnFormat("Scale", "Invalid scale height %s.", value);
        }

        return pixels;
    }

    /**
     * Convert the value to pixels according to the context.
     * @param container Container object
     * @param value The value string (e.g. "10%")
     * @return The number of pixels
     */
    private int toWidthPixels(WireContainer container, String value) {
        // Same rules as toHeightPixels, against the parent's width: "50%" of a 600-pixel parent
        // gives 300.
        int windowWidth = container.getParentWidth();
        int pixels = 0;

        try {
            int index = value.indexOf('%');

            if (index > 0) {
                float percentage;

                if (value.indexOf('.') > 0) {
                    percentage = (int)(Float.parseFloat(value.substring(0, index)) + 0.5f);
                }
                else {
                    percentage = Integer.parseInt(value.substring(0, index));
                }

                pixels = (int)(windowWidth * (percentage / 100.0f));
            }
            else {
                if (value.indexOf("px") > 0)
                    value = value.substring(0, value.indexOf("px"));

                pixels = DisplayUtil.dpToPx(Integer.parseInt(value));
            }
        } catch (NumberFormatException ex) {
            Logger.warnFormat("Scale", "Invalid scale width %s.", value);
        }

        return pixels;
    }

    /**
     * Copy the requested size attributes onto the target's attributes.
     */
    private void resetSize() {
        // This writes the raw requested sizes onto the target, so that re-evaluating its
        // attributes gives the size the animation ended at. animatedTarget must already be set.
        if (hasProperty("height")) {
            animatedTarget.getAttributeManager().setAttribute("height", getProperty("height"));
        }

        if (hasProperty("lheight")) {
            animatedTarget.getAttributeManager().setAttribute("lheight", getProperty("lheight"));
        }

        if (hasProperty("width")) {
            animatedTarget.getAttributeManager().setAttribute("width", getProperty("width"));
        }

        if (hasProperty("lwidth")) {
            animatedTarget.getAttributeManager().setAttribute("lwidth", getProperty("lwidth"));
        }
    }
/**
 * Set in execute before resetSize can run and read in onAnimationEnd; it may hold the target's
 * parent rather than the target itself.
 */
private WireContainer animatedTarget;
    /**
     * Execute the action.
     *
     * @param container Resolved property container
     */
    @Override
    public void execute(WireContainer container) {
        WireContainer target = getTargetContainer();
            
        mergeAttributes();

        // create an animator set to run all the animations concurrently
            Collection<android.animation.Animator> animations = new ArrayList<android.animation.Animator>();
        long milliSeconds = 0;

        // time is in seconds: "1.5" becomes 1500 ms, and a missing or invalid value gives 0 ms.
        String time = getProperties().getAttribute("time", container);

        if (time != null) {
            try {
                float seconds = Float.parseFloat(time);
                milliSeconds = (long)(seconds * 1000);
            } catch (NumberFormatException ex) {
                Logger.warnFormat("Scale", "Invalid time value for `scale` tag: `%s`.", time);
                milliSeconds = 0;
            }
        }

        // A named target that cannot be found ends the action; with no target attribute the passed
        // container is scaled.
        if (target == null) {
            if (properties.hasAttribute("target")) {
                Logger.errorFormat("Scale", "Target %s not found.", getProperty("target"));
                complete(container);
                return;
            }
            target = container;
        }

        // A target inside a PlacePanel is not resized itself; the panel is resized instead.
        if (target.getParentContainer() != null && target.getParentContainer() instanceof PlacePanel) {
            target = target.getParentContainer();
        }

            animatedTarget = target;
        String height = getProperties().getAttribute("height", target);
        String landscapeHeight = getProperties().getAttribute("lheight", target);
        String width = getProperties().getAttribute("width", target);
        String landscapeWidth = getProperties().getAttribute("lwidth", target);

        // Without layout params there is no current size to animate from, so the sizes are only
        // written as attributes and the action completes at once.
        if (target.getLayoutParams() == null) {
            resetSize();
            complete(container);
            return;
        }
            
        // In landscape lheight wins when present, otherwise height is used; with only lheight in
        // portrait, endHeight equals beginHeight and the animator changes nothing.
        if (height != null || landscapeHeight != null) {
            int beginHeight = target.getLayoutParams().height;

            int endHeight = beginHeight;

            if (DisplayUtil.isLandscape() && landscapeHeight != null) {
                endHeight = toHeightPixels(target, landscapeHeight);
            } else if (height != null) {
                endHeight = toHeightPixels(target, height);
            }

            ObjectAnimator animator = ObjectAnimator.ofInt(target, "heightInPixels", new int[]{endHeight});
            
            // Replaces the single value given to ofInt, so the run starts at the current layout
            // height instead of at endHeight.
            animator.setIntValues(beginHeight, endHeight);
            animator.setDuration(milliSeconds);
            // Each animator reports to this action as well, which is why onAnimationEnd ignores
            // events that do not come from the AnimatorSet.
            animator.addListener(this);

            Logger.infoFormat("Scale", "Scaling height of `%s` container from %d to %d over %d ms.", target.getPath(), beginHeight, endHeight, milliSeconds);
            
            animations.add(animator);
        }

        // Width follows the same landscape rules as height.
        if (width != null || landscapeWidth != null) {
            int beginWidth = target.getLayoutParams().width;
            int endWidth = beginWidth;

            if (DisplayUtil.isLandscape() && landscapeWidth != null) {
                endWidth = toWidthPixels(target, landscapeWidth);
            } else if (width != null) {
                endWidth = toWidthPixels(target, width);
            }

            ObjectAnimator animator = ObjectAnimator.ofInt(target, "widthInPixels", new int[]{endWidth});
            
            animator.setIntValues(beginWidth, endWidth);
            animator.setDuration(milliSeconds);
            animator.addListener(this);

            Logger.infoFormat("Scale", "Scaling width of `%s` container from %d to %d over %d ms.", target.getPath(), beginWidth, endWidth, milliSeconds);

            animations.add(animator);
        }

        final AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.addListener(this);
        animatorSet.playTogether(animations);
        
        // The set is started on the UI thread, and the action completes later in onAnimationEnd,
        // not here.
        WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
        animatorSet.start();
            }
        });
    }

    /**
     * Receive notification of animation end.
     */
    @Override
    public void onAnimationEnd(android.animation.Animator animation) {
        // Only the set's end counts, so the action completes once even when both a height and a
        // width animator ran.
        if (!(animation instanceof AnimatorSet)) return;
        resetSize();

        // Re-evaluation comes after resetSize so the layout is computed from the sizes just
        // written.
        animatedTarget.evaluateAllAttributes();
            // When the target has a parent, the parent is measured and finished; a target without
            // one is handled itself.
            if (animatedTarget.getParentContainer() != null) {
                ApplicationContext.getInstance().getSessionStore().measureContainer(animatedTarget.getParentContainer(), false);
                ApplicationContext.getInstance().getSessionStore().finishContainer(animatedTarget.getParentContainer());
            }
            else {
                ApplicationContext.getInstance().getSessionStore().measureContainer(animatedTarget, false);
                ApplicationContext.getInstance().getSessionStore().finishContainer(animatedTarget);
            }


        // Completes with the animated container, not the container that execute received.
        complete(animatedTarget);
    }
}
