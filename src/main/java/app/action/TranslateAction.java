/*
 * Animates a target container to a new position and, if asked, a new size. The values come from
 * merged properties: absolute or percentage xpos and ypos with landscape variants, left, right or
 * center alignments, placement beside a sibling, width, height, time in seconds and an easing
 * curve. execute computes the end values, creates one ObjectAnimator per changed value, and plays
 * them together in an AnimatorSet started on the UI thread. This action listens to the set. When
 * the set ends, position attributes are written to the target's attribute manager and the action
 * completes. A target without layout params gets those attributes applied at once, with no
 * animation.
 */
package app.action;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import app.util2.DisplayUtil;
import app.util2.Logger;
import app.wire.WireFragment;
import com.obsavio.android.container.WireContainer;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * <translate> tag for moving views.
 */
public class TranslateAction extends Action
{

    /**
     * Set by execute before anything else uses it. clearPositionAttributes, applyAttributes and
     * the animation callbacks all act on this container.
     */
    private WireContainer targetContainer;


    public TranslateAction(ActionManager mgr, Action parent, Map<String, String> attributes)
    {
        super(mgr, parent, attributes);
    }


    private float parseXPos(WireContainer target, String s)
    {
        // perIdx > 0 requires digits before the '%'. A value such as "%5" falls to the dp branch,
        // fails to parse there and yields 0.
        int perIdx = s.indexOf('%');

        if (perIdx > 0)
        {
            int containerWidth;
            // When the parent is the root view, percentages use the full display width; otherwise
            // they use the parent container's width.
            if (target.getRootView() == target.getParent())
            {
                containerWidth = DisplayUtil.getDisplaySize().x;
            }
            else
            {
                containerWidth = target.getParentWidth();
            }

            float perVal;
            try
            {
                perVal = Float.parseFloat(s.substring(0, perIdx));
            }
            catch (NumberFormatException ex)
            {
                // On a bad number the method logs and returns 0, which makes x 0, the parent's
                // left edge.
                Logger.warnFormat("Translate", "Invalid float value for translate xpos: " + s + ".", ex);
                return 0;
            }

            // For example, "25%" in a 1080 px wide parent gives (int)(0.01 * 25 * 1080) = 270 px.
            return (int) (0.01 * perVal * containerWidth);
        }
        else
        {
            try
            {
                // Values without '%' are dp, truncated to a whole number before conversion, so
                // "12.7" is treated as 12 dp.
                return DisplayUtil.dpToPx((int) Float.parseFloat(s));
            }
            catch (NumberFormatException ex)
            {
                Logger.warnFormat("Translate", "Invalid float value for translate xpos: " + s + ".", ex);
                return 0;
            }
        }
    }


    private float parseYPos(WireContainer target, String s)
    {
        // This mirrors parseXPos for the vertical axis, using the display height or the parent
        // height.
        int perIdx = s.indexOf('%');

        if (perIdx > 0)
        {
            int containerHeight;
            
            if (target.getRootView() == target.getParent())
            {
                containerHeight = DisplayUtil.getDisplaySize().y;
            }
            else
            {
                containerHeight = target.getParentHeight();
            }

            float perVal;
            try
            {
                perVal = Float.valueOf(s.substring(0, perIdx));
            }
            catch (NumberFormatException ex)
            {
                Logger.warnFormat("Translate", "Invalid float value for translate ypos: " + s + ".", ex);
                return 0;
            }

            // For example, "50%" with a parent height of 600 px gives 300 px.
            return (int) (0.01 * perVal * containerHeight);
        }
        else
        {
            try
            {
                return (DisplayUtil.dpToPx((int) Float.parseFloat(s)));
            }
            catch (NumberFormatException ex)
            {
                Logger.warnFormat("Translate", "Invalid float value for translate ypos: " + s + ".", ex);
                return 0;
            }
        }
    }


    /**
     * Translate the height value into a pixel value for use in the animator.
     *
     * @param target The container in consideration.
     * @param s The height value, either a percentage value (0.0 - 100.0), or a pixel value.
     * @return The parsed height value in pixels.
     */
    private int parseScaleHeight(WireContainer target, String s)
    {
        // Percentages here always use the parent's height, even when the parent is the root view,
        // unlike parseYPos.
        int containerHeight = target.getParentHeight();
        int toHeight;
        try
        {
            int perIndex = s.indexOf('%');
            if (perIndex > 0)
            {
                // A '.' in the string rounds the percentage to a whole number first. "33.6%"
                // becomes 34, and with a container height of 1000 that gives 340. Without a '.',
                // Integer.parseInt reads the number directly.
                int perVal = (s.indexOf('.') > 0 ? (int)(Float.parseFloat(s.substring(0, perIndex)) + 0.5f) : Integer.parseInt(s.substring(0, perIndex)));
                toHeight = (int) ((perVal / 100.0f) * containerHeight);
            }
            else
            {
                // A trailing "px" is only stripped. The number is then converted with dpToPx like
                // a bare value, so "40px" and "40" give the same result.
                if (s.indexOf("px") > 0)
                {
                    s = s.substring(0, s.indexOf("px"));
                }
                // A decimal value without '%', such as "40.5", makes parseInt throw, and the catch
                // below returns 0.
                toHeight = DisplayUtil.dpToPx(Integer.parseInt(s));
            }

            return toHeight;
        }
        catch (NumberFormatException e)
        {
            Logger.warnFormat("Translate", "Invalid scale height %s.", s);
            return 0;
        }
    }


    /**
     * Translate the width value into a pixel value for use in the animator.
     *
     * @param target The container in consideration.
     * @param s The width value, either a percentage value (0.0 - 100.0), or a pixel value.
     * @return The parsed width value in pixels.
     */
    private int parseScaleWidth(WireContainer target, String s)
    {
        int containerWidth = target.getParentWidth();
        int toWidth;
        try
        {
            int perIndex = s.indexOf('%');
            if (perIndex > 0)
            {
                // Width works like height. "12.5%" rounds to 13, and in an 800 px parent that
                // gives (13 / 100) * 800 = 104 px.
                int perVal = (s.indexOf('.') > 0 ? (int)(Float.parseFloat(s.substring(0, perIndex)) + 0.5f) : Integer.parseInt(s.substring(0, perIndex)));
                toWidth = (int) ((perVal / 100.0f) * containerWidth);
            }
            else
            {
                if (s.indexOf("px") > 0)
                {
                    s = s.substring(0, s.indexOf("px"));
                }
                toWidth = DisplayUtil.dpToPx(Integer.parseInt(s));
            }

            return toWidth;
        }
        catch (NumberFormatException e)
        {
            Logger.warnFormat("Translate", "Invalid scale width %s.", s);
            return 0;
        }
    }

    /**
     * <p>Clear any position attributes (<code>xpos</code>, <code>lxpos</code>, <code>ypos</code>,
     * <code>lypos</code>, <code>topof</code>, <code>bottomof</code>, <code>rightof</code>, and
     * <code>leftof</code>) that conflict with newly set values because these take
     * priority over our updates.</p>
     *
     * <p>For example, <code>align</code> takes precedence over <code>xpos</code>, so if
     * our translation updates <code>xpos</code>, we have to clear <code>align</code> to
     * make our new <code>xpos</code> value take effect.</p>
     */
    private void clearPositionAttributes()
    {
        // The checks are made per axis group. The first property present wins, in the order xpos,
        // align, leftof, rightof. The settings that conflict with it are removed from the target
        // so they cannot override the new value. The landscape (l-prefixed) groups and the
        // vertical groups are handled separately below.
        if (hasProperty("xpos"))
        {
            targetContainer.removeAttributes("align", "leftof", "rightof");
        }
        else if (hasProperty("align"))
        {
            targetContainer.removeAttributes("xpos", "leftof", "rightof");
        }
        else if (hasProperty("leftof"))
        {
            targetContainer.removeAttributes("xpos", "align", "rightof");
        }
        else if (hasProperty("rightof"))
        {
            targetContainer.removeAttributes("xpos", "align", "leftof");
        }

        if (hasProperty("lxpos"))
        {
            targetContainer.removeAttributes("lalign", "leftof", "rightof");
        }
        else if (hasProperty("lalign"))
        {
            targetContainer.removeAttributes("lxpos", "leftof", "rightof");
        }

        if (hasProperty("ypos"))
        {
            targetContainer.removeAttributes("valign", "topof", "bottomof");
        }
        else if (hasProperty("valign"))
        {
            targetContainer.removeAttributes("ypos", "topof", "bottomof");
        }
        else if (hasProperty("topof"))
        {
            targetContainer.removeAttributes("ypos", "valign", "bottomof");
        }
        else if (hasProperty("bottomof"))
        {
            targetContainer.removeAttributes("ypos", "valign", "topof");
        }

        if (hasProperty("lypos"))
        {
            targetContainer.removeAttributes("lvalign", "topof", "bottomof");
        }
        else if (hasProperty("lvalign"))
        {
            targetContainer.removeAttributes("lypos", "topof", "bottomof");
        }

        // After removing conflicts, any of these names present in this action's properties is
        // copied onto the target. Names that are absent leave the target's values untouched.
        applyAttributes("xpos", "ypos", "lxpos", "lypos", "align", "valign", "lalign", "lvalign",
                        "topof", "bottomof", "leftof", "rightof");
    }


    @Override
    public void execute(WireContainer container)
    {
        mergeAttributes();
        WireContainer target = resolveTarget(container);
        // The target is stored before the null check so that every later step and callback sees
        // the same container. A missing target logs an error and completes at once.
        targetContainer = target;
        if (target == null)
        {
            Logger.errorFormat("Translate", "Target %s couldn't be found.", getProperty("target"));
            complete(container);
            return;
        }

        String xpos = getProperties().getValue("xpos", target);
        String ypos = getProperties().getValue("ypos", target);

        String lxpos = getProperties().getValue("lxpos", target);
        String lypos = getProperties().getValue("lypos", target);

        String align = getProperties().getValue("align", target);
        String valign = getProperties().getValue("valign", target);

        String lalign = getProperties().getValue("lalign", target);
        String lvalign = getProperties().getValue("lvalign", target);

        String time = getProperties().getValue("time", target);

        // The target's existing valign is read here only so it can appear in the log messages
        // below.
        String origValign = target.getAttributeManager().getValue("valign", target);

        String height = getProperties().getValue("height", target);
        String width = getProperties().getValue("width", target);

        String curve = getProperties().getValue("curve", target);
        String rightOf = getProperties().getValue("rightof", target);
        String leftOf = getProperties().getValue("leftof", target);
        String topOf = getProperties().getValue("topof", target);
        String bottomOf = getProperties().getValue("bottomof", target);

        // In landscape, lxpos falls back to xpos, lypos replaces ypos, lalign replaces align, and
        // lvalign falls back to valign. In portrait, lxpos and lvalign are simply overwritten by
        // xpos and valign. After this step, lxpos is the horizontal position, ypos the vertical
        // position and lvalign the vertical alignment.
        if (DisplayUtil.isLandscape())
        {
            if (lxpos == null)
            {
                lxpos = xpos;
            }
            if (lypos != null)
            {
                ypos = lypos;
            }
            if (lalign != null)
            {
                align = lalign;
            }
            if (lvalign == null)
            {
                lvalign = valign;
            }
        }
        else
        {
            lxpos = xpos;
            lvalign = valign;
        }

        // Starting from the current position means an axis with no new value keeps its coordinate,
        // and the checks below then add no animator for it.
        float x = target.getX();
        float y = target.getY();
        long duration = 0;

        if (time != null)
        {
            try
            {
                // time is in seconds and may have a fraction: "0.25" becomes 250 ms. A missing or
                // invalid value leaves duration at 0, so every animator jumps straight to its end
                // value.
                duration = (long) (Float.parseFloat(time) * 1000);
            }
            catch (NumberFormatException ex)
            {
                Logger.warnFormat("Translate", "Invalid `time` value for translate: %s.", time);
            }
        }

        if (lxpos != null)
        {
            x = parseXPos(target, lxpos);
        }
        if (ypos != null)
        {
            y = parseYPos(target, ypos);
        }

        // Only the first of rightof, leftof, topof and bottomof that is set is used, and it
        // overrides the x or y computed above. If the sibling isn't found, the earlier value
        // stays.
        if (rightOf != null)
        {
            // Find the view with the ID then set new X value to its X + Width
            View sibling = target.getParentContainer().findContainerByPath(rightOf);
            if (sibling != null)
            {
                // For example, a sibling at x 100 with width 200 puts the target at x 300.
                x = sibling.getX() + sibling.getWidth();
            }
        }
        else if (leftOf != null)
        {
            // Find the view with the ID then set new X minus our container's width
            View sibling = target.getParentContainer().findContainerByPath(leftOf);
            if (sibling != null)
            {
                // For example, a sibling at x 300 and a target 80 px wide give x 220.
                x = sibling.getX() - target.getWidth();
            }
        }
        else if (topOf != null)
        {
            // Find the view with the ID then set new Y minus our container's height
            View sibling = target.getParentContainer().findContainerByPath(topOf);
            if (sibling != null)
            {
                // For example, a sibling at y 500 and a target 120 px high give y 380.
                y = sibling.getY() - target.getHeight();
            }
        }
        else if (bottomOf != null)
        {
            // Find the view with the ID then set new Y to its Y + Height
            View sibling = target.getParentContainer().findContainerByPath(bottomOf);
            if (sibling != null)
            {
                y = sibling.getY() + sibling.getHeight();
            }
        }

        // Layout params are the condition for animating. Without them, the else branch only writes
        // the attributes.
        if (target.getLayoutParams() != null)
        {
            float fromX = target.getX();
            float fromY = target.getY();

            Collection<Animator> anims = new ArrayList<Animator>();

            // An animator is added only when the end value differs from the current one.
            if (x != fromX)
            {
                ObjectAnimator xAnim = ObjectAnimator.ofFloat(target, "X", new float[] { fromX, x });

                xAnim.setDuration(duration);

                anims.add(xAnim);

                Logger.info("Translate", String.format("Moving container %s x value from %f to %f.", target.getName(), fromX, x));
            }

            if (y != fromY)
            {
                ObjectAnimator yAnim = ObjectAnimator.ofFloat(target, "Y", new float[] { fromY, y });

                yAnim.setDuration(duration);

                anims.add(yAnim);

                Logger.info("Translate", String.format("Moving container %s y value from %f to %f.", target.getName(), fromY, y));
            }

            if (height != null)
            {
                // The property name "heightInPixels" makes ObjectAnimator call
                // setHeightInPixels(int) on the target. setIntValues then replaces the single end
                // value with the pair from the layout height to the new height.
                int fromHeight = target.getLayoutParams().height;
                int toHeight = parseScaleHeight(target, height);

                ObjectAnimator heightAnim = ObjectAnimator.ofInt(target, "heightInPixels", toHeight);
                heightAnim.setIntValues(fromHeight, toHeight);
                heightAnim.setDuration(duration);

                Logger.infoFormat("Translate", "Scaling height of `%s` container from %d to %d"
                                                + " over %d ms.",
                                  target.getPath(), fromHeight, toHeight, duration);

                anims.add(heightAnim);
            }

            if (width != null)
            {
                // The width animator works the same way through setWidthInPixels(int), starting
                // from the layout width.
                int fromWidth = target.getLayoutParams().width;
                int toWidth = parseScaleWidth(target, width);

                ObjectAnimator widthAnim = ObjectAnimator.ofInt(target, "widthInPixels", toWidth);
                widthAnim.setIntValues(fromWidth, toWidth);
                widthAnim.setDuration(duration);

                Logger.infoFormat("Translate", "Scaling width of `%s` container from %d to %d"
                                                + " over %d ms.",
                                  target.getPath(), fromWidth, toWidth, duration);

                anims.add(widthAnim);
            }

            // Each alignment stores its value on the target's attribute manager right away and
            // adds its own X animator alongside any xpos animator. "left" moves to x 0.
            if (align != null && "left".equalsIgnoreCase(align))
            {
                target.getAttributeManager().setValue("align", align);


                ObjectAnimator xAnim = ObjectAnimator.ofFloat(target, "X", new float[] { fromX, 0 });
                xAnim.setDuration(duration);
                anims.add(xAnim);
            }
            else if (align != null && "right".equalsIgnoreCase(align))
            {
                // "right" ends at the parent's layout width minus the new width, or minus the
                // current width if none is given. A 1080 px parent and a 200 px width give 880.
                int w = width != null ? parseScaleWidth(target, width) : target.getLayoutParams().width;

                target.getAttributeManager().setValue("align", align);

                ObjectAnimator xAnim = ObjectAnimator.ofFloat(target, "X",
                                                              new float[] { fromX,
                                                                            target.getParentContainer().getLayoutParams().width - w });
                xAnim.setDuration(duration);
                anims.add(xAnim);
            }
            else if (align != null && "center".equalsIgnoreCase(align))
            {
                int w = width != null ? parseScaleWidth(target, width) : target.getLayoutParams().width;

                target.getAttributeManager().setValue("align", align);

                // For example, a 1080 px parent and a 200 px width give (1080 - 200) / 2 = 440.
                float newX = (target.getParentContainer().getLayoutParams().width - w) / 2.0f;

                ObjectAnimator xAnim = ObjectAnimator.ofFloat(target, "X", new float[] { fromX, newX });
                xAnim.setDuration(duration);
                anims.add(xAnim);
            }
            else if (align != null)
            {
                // An unknown value is only logged, and the other animators still run.
                Logger.warn("Translate", "Unsupported 'align' value in 'translate' tag: '" + align + "'.");
            }

            if (lvalign != null && "top".equalsIgnoreCase(lvalign))
            {
                // "top" stores the valign value on the target and moves it to y 0.
                target.getAttributeManager().setValue("valign", lvalign);

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(target, "Y", new float[] { fromY, 0 });
                yAnim.setDuration(duration);
                anims.add(yAnim);
                Logger.info("Translate",
                            String.format("Moving container %s valign value from %s to %s",
                                          target.getName(), origValign, lvalign));
            }
            else if (lvalign != null && "bottom".equalsIgnoreCase(lvalign))
            {
                int h = height != null ? parseScaleHeight(target, height) : target.getLayoutParams().height;
                // For example, a 1920 px parent and a 300 px height give a new Y of 1620.
                int newY = target.getParentContainer().getLayoutParams().height - h;

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(target, "Y", new float[] { fromY, newY });
                yAnim.setDuration(duration);
                anims.add(yAnim);
                Logger.info("Translate",
                            String.format("Moving container %s valign value from %s to %s",
                                          target.getName(), origValign, lvalign));
            }
            else if (lvalign != null && "center".equalsIgnoreCase(lvalign))
            {
                int h = height != null ? parseScaleHeight(target,height) : target.getLayoutParams().height;

                // Like the other alignments, this is relative to the parent. Example: parent
                // height 801 and h 200 give 401 - 100 = 301.
                int newY = (int)(target.getParentContainer().getLayoutParams().height / 2.0f + 0.5)
                            - (int)(h / 2.0f);

                ObjectAnimator yAnim = ObjectAnimator.ofFloat(target, "Y", new float[] { fromY, newY });
                yAnim.setDuration(duration);
                anims.add(yAnim);
            }

            BaseInterpolator intp;
            // The curve name is matched ignoring case. Empty or "LINEAR" is linear, "EASEIN"
            // accelerates and "EASEOUT" decelerates. Any other value, including a misspelling,
            // eases in and out.
            if (StringUtils.isEmpty(curve) || curve.equalsIgnoreCase("LINEAR"))
            {
                intp = new LinearInterpolator();
            }
            else if (curve.equalsIgnoreCase("EASEIN"))
            {
                intp = new AccelerateInterpolator();
            }
            else if (curve.equalsIgnoreCase("EASEOUT"))
            {
                intp = new DecelerateInterpolator();
            }
            else
            {
                // any other value defaults to an ease-in-ease-out interpolator
                intp = new AccelerateDecelerateInterpolator();
            }

            final AnimatorSet animSet = new AnimatorSet();
            // This action is the set's listener, so onAnimationEnd and onAnimationCancel below
            // receive the set's events.
            animSet.addListener(this);
            animSet.setInterpolator(intp);
            animSet.playTogether(anims);
            // Android animators must start on a thread with a Looper, and execute may be running
            // on a background worker. The start is therefore posted to the current activity's UI
            // thread.
            WireFragment.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    animSet.start();
                }
            });
        }
        else
        {
            Logger.warnFormat("Translate", "Translate action couldn't resolve the target Container"
                                            + " (or it wasn't laid out yet): %s", target);
            // nothing to animate, so apply the new position attributes directly
            targetContainer = target;
            // With nothing animated, the conflicting attributes are cleared and the new ones
            // written immediately.
            clearPositionAttributes();
        }
    }


    /**
     * <p>Apply any of the given attribute names that exist in our attribute list to our
     * target view.</p>
     *
     * @param names  One or more attribute names to set.
     */
    void applyAttributes(String... names)
    {
        for (String name : names)
        {
            if (getProperties().hasValue(name))
            {
                // Each value is resolved against the target container before it is stored in that
                // container's attribute manager.
                String value = getProperties().getValue(name, targetContainer);

                targetContainer.getAttributeManager().setValue(name, value);

                Logger.infoFormat("Translate", "Setting attribute %s to %s in container %s.", name, value, targetContainer.getName());
            }
        }
    }


    @Override
    public void onAnimationCancel(Animator animation)
    {
        Logger.info("Translate", "Animation canceled.");
        // The cancellation is logged and the action completes.
        complete(container);
    }



    @Override
    public void onAnimationEnd(Animator animation)
    {
        try
        {
            // Attributes are written only once the animators have finished. complete sits in the
            // finally block, so it runs even if clearing the attributes or the superclass callback
            // throws.
            clearPositionAttributes();

            super.onAnimationEnd(animation);
        }
        finally
        {
            complete(container);
        }
    }
}
