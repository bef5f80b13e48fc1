/*
 * Maps transition names plus a direction to a Transition, then maps that to animation or animator
 * resources; loadAnimation chains getAnimationRes into AnimationUtils.
 */
package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brinetia.mobileclient.R;

public class TransitionAnimations {

    public enum Transition {
        Default,
        SlideInLeft,
        SlideOutLeft,
        SlideInRight,
        SlideOutRight,
        FadeIn,
        FadeOut,
    }

    public enum Direction {
        In,
        Out
    };

    /**
     * Matching is exact and case-sensitive, and the direction alone decides in or out, so fadeOut
     * with Direction.In gives FadeIn. Any other name gives Default, and a null name throws
     * NullPointerException.
     */
    public static Transition transitionFor(String transitionType, Direction direction) {
        if (transitionType.equals("sldRight")) {
            if (direction == Direction.In) {
                return Transition.SlideInRight;
            } else {
                return Transition.SlideOutRight;
            }
        } else if (transitionType.equals("sldLeft")) {
            if (direction == Direction.In) {
                return Transition.SlideInLeft;
            } else {
                return Transition.SlideOutLeft;
            }
        } else if (transitionType.equals("fadeIn") ||
                    transitionType.equals("fadeOut") ||
                    transitionType.equals("fade")) {
            if (direction == Direction.In) {
                return Transition.FadeIn;
            } else {
                return Transition.FadeOut;
            }
        }
        return Transition.Default;
    }

    /**
     * Default falls through to default_transition; a null transition throws when the switch runs.
     */
    public static int getAnimationRes(Transition transition) {
        switch (transition) {
            case SlideInLeft:
                return R.anim.slide_in_left;
            case SlideOutLeft:
                return R.anim.slide_out_left;
            case SlideInRight:
                return R.anim.slide_in_right;
            case SlideOutRight:
                return R.anim.slide_out_right;
            case FadeIn:
                return R.anim.fade_in;
            case FadeOut:
                return R.anim.fade_out;
        }
        return R.anim.default_transition;
    }

    /**
     * Returns a view Animation; getAnimatorRes serves animator resources for the same transitions
     * instead.
     */
    public static Animation loadAnimation(Context context, Transition transition) {
        return AnimationUtils.loadAnimation(context, getAnimationRes(transition));
    }

    /**
     * Only the three incoming transitions have animators; outgoing ones and Default all return
     * default_wire_transition.
     */
    public static int getAnimatorRes(Transition transition) {
        switch (transition) {
            case SlideInLeft:
                return R.animator.slide_in_left;
            case SlideInRight:
                return R.animator.slide_in_right;
            case FadeIn:
                return R.animator.fade_in;
        }
        return R.animator.default_wire_transition;
    }
}
