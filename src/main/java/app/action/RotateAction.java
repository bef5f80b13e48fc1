/*
 * Rotates a target container with an ObjectAnimator. The rotated property, start and end angles,
 * pivot, duration and easing all come from the action's merged attributes. execute resolves the
 * target, computes pivot and degrees, picks the property from 'axis', and starts the animator on
 * the UI thread. The container passed to execute is kept in a field so that onAnimationEnd can
 * complete with it. For the Z axis, the target's originX and originY carry the last start and end
 * angles from one run to the next.
 */
package app.action;

import android.animation.ObjectAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.obsavio.android.container.WireContainer;

import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;
import util.StringUtils;

import java.util.Map;

public class RotateAction extends Action implements Animation.AnimationListener {
    protected static String CURVE_ATTRIBUTE = "curve";
    protected static String AXIS_ATTRIBUTE = "axis";

    private static String EASE_IN_VALUE = "EASEIN";
    private static String EASE_OUT_VALUE = "EASEOUT";
    private static String EASE_IN_OUT_VALUE = "EASINOUT";
    private static String LINEAR_VALUE = "LINEAR";

    private static String ROTATION_PROPERTY = "rotation";
    private static String ROTATION_X_PROPERTY = "rotationX";
    private static String ROTATION_Y_PROPERTY = "rotationY";

    private static String AXIS_X_VALUE = "X";
    private static String AXIS_Y_VALUE = "Y";
    private static String AXIS_Z_VALUE = "Z";

    private WireContainer targetContainer = null;
    private WireContainer container3 = null;

    public RotateAction(ActionManager actionManager, Action parent, Map<String, String> parameters) {
        super(actionManager, parent, parameters);
    }

    private void setPivotOnUiThread(final float pivotX, final float pivotY) {
        WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                RotateAction.this.setPivot(pivotX, pivotY);
            }
        });
    }

    private void setPivot(float x, float y) {
        this.targetContainer.setPivotX(x);
        this.targetContainer.setPivotY(y);
    }

    @Override
    public void execute(WireContainer container) {
        // Rotation properties.
        float pivotX, pivotY;
        // Degrees start at 360, a full turn, and stay there when 'degrees' is absent or cannot be
        // parsed.
        Float degreesFloat = 360.0f;

        // Merge-in properties.
        this.mergeAttributes();
        String timeString = this.getProperty("time");
        // 'time' is in seconds and becomes milliseconds, so "1.5" gives 1500; without 'time' the
        // animation has zero length.
        final long time = timeString != null ? (long) (Float.parseFloat(timeString) * 1000) : 0;

        // Resolve the target container for the rotation to be performed and bail if no target was found.
        this.targetContainer = this.resolveTarget(container);

        // An unresolved target completes at once, and no animator is built.
        if (this.targetContainer == null) {
            Logger.errorFormat("Rotate", "Target container `%s` could not be found for `rotate` tag: %s.", this.target, this);
            this.complete(container);
            return;
        }


        this.container3 = container;

        // Get various attributes for the animation.
        String degrees = this.getProperty("degrees");
        String xoffset = this.getProperty("xoffset");
        String yoffset = this.getProperty("yoffset");
        String times = this.getProperty("times");
        String axis = this.getProperty(AXIS_ATTRIBUTE);
        String curve = this.getProperty(CURVE_ATTRIBUTE);


        // Resolve pivot X.
        if (xoffset != null) {
            // A value with '%' after at least one character is a percentage of the container's
            // width, so "25%" on a 200 px wide container gives 50. Any other value is whole dp,
            // converted to px and subtracted from the width, so the pivot is measured from the
            // right edge.
            int xoffPx = xoffset.indexOf("%");

            if (xoffPx > 0) {
                pivotX = container.getWidth() * Float.parseFloat(xoffset.substring(0, xoffPx)) / 100f;
            } else {
                pivotX = container.getWidth() - DisplayUtil.dpToPx(Integer.parseInt(xoffset));
            }
        } else {
            pivotX = container.getWidth() / 2;
        }

        // Resolve pivot Y.
        if (yoffset != null) {
            // Same rules as for X, using the height, so a plain dp value is measured up from the
            // bottom edge.
            int yoffPx = yoffset.indexOf("%");

            if (yoffPx > 0) {
                pivotY = container.getHeight() * Float.parseFloat(yoffset.substring(0, yoffPx)) / 100f;
            } else {
                pivotY = container.getHeight() - DisplayUtil.dpToPx(Integer.parseInt(yoffset));
            }
        } else {
            pivotY = container.getHeight() / 2;
        }

        // Resolve degrees and times.
        if (degrees != null) {
            try {
                degreesFloat = Float.parseFloat(degrees);
            } catch (NumberFormatException ex) {
                Logger.errorFormat("Rotate", "Invalid `degrees` attribute for rotate action: %s.  Defaulting to 360.", degrees);
            }
        }

        if (times != null) {
            try {
                Float timesFloat = Float.parseFloat(times);
                // 'times' multiplies the degrees, so degrees 90 and times 2 give 180; an invalid
                // 'times' leaves the degrees as they were.
                degreesFloat *= timesFloat;
            } catch (NumberFormatException ex) {
                Logger.errorFormat("Rotate", "Invalid `times` attribute for rotate action: %s.  Defaulting to 1.", times);
            }
        }


        String targetRotationProperty = ROTATION_PROPERTY;

        // Take axis into account.
        if (!StringUtils.isEmpty(axis)) {
            // The X and Y axes reset originX and the plain rotation to 0 so the turn starts from
            // 0, and they set the pivot directly on this thread.
            if (axis.equalsIgnoreCase(AXIS_X_VALUE)) {
                this.targetContainer.originX = 0f;
                this.targetContainer.setRotation(0f);
                targetRotationProperty = ROTATION_X_PROPERTY;
                this.setPivot(pivotX, pivotY);
            } else if (axis.equalsIgnoreCase(AXIS_Y_VALUE)) {
                this.targetContainer.originX = 0f;
                this.targetContainer.setRotation(0f);
                targetRotationProperty = ROTATION_Y_PROPERTY;
                this.setPivot(pivotX, pivotY);
            } else if (axis.equalsIgnoreCase(AXIS_Z_VALUE)) {
                // Start from the previous end rotation and advance the end rotation by the requested degrees.
                this.targetContainer.originY = (this.targetContainer.originX = this.targetContainer.originY) + degreesFloat;

                // Starting from originY 90 with 90 degrees, the statement above sets originX to 90
                // and originY to 180. This run turns from 90 to 180, and the next run starts at
                // 180.
                this.setPivotOnUiThread(pivotX, pivotY);
            }
        } else if (xoffset != null || yoffset != null) {
            // With no axis, the property stays 'rotation' and the pivot changes only when an
            // offset was given.
            this.setPivotOnUiThread(pivotX, pivotY);
        }

        // Make sure the curve is properly handled.
        BaseInterpolator interpolator = null;

        // Curve names match case-insensitively against the constants as written. Any other value
        // leaves the interpolator null, which ObjectAnimator treats as linear.
        if (StringUtils.isEmpty(curve) || curve.equalsIgnoreCase(LINEAR_VALUE)) {
            interpolator = new LinearInterpolator();
        } else if (curve.equalsIgnoreCase(EASE_IN_VALUE)) {
            interpolator = new AccelerateInterpolator();
        } else if (curve.equalsIgnoreCase(EASE_OUT_VALUE)) {
            interpolator = new DecelerateInterpolator();
        } else if (curve.equalsIgnoreCase(EASE_IN_OUT_VALUE)) {
            interpolator = new AccelerateDecelerateInterpolator();
        }


        final ObjectAnimator animator = ObjectAnimator.ofFloat(this.targetContainer, targetRotationProperty, (float) degreesFloat);
        // setFloatValues replaces the single value passed to ofFloat, so the animation runs from
        // originX to originX plus degrees; for the X and Y axes that is 0 to degrees.
        animator.setFloatValues(this.targetContainer.originX, this.targetContainer.originX + degreesFloat);

        animator.setDuration(time);
        animator.setInterpolator(interpolator);
        animator.addListener(this);

        // The animator is started on the UI thread because it changes view properties.
        WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                animator.start();
            }
        });
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Completes with the container that execute stored, not with the rotated target.
        complete(this.container3);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
