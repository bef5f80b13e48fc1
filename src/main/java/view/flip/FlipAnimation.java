/*
 * Flips one container into another in two chained rotations about the vertical axis. startFlip
 * turns the start view from 0 to 90 degrees on an accelerating curve. When that ends,
 * FirstHalfListener posts SecondHalfFlip, which swaps the visible container and turns the shown
 * one back to 0 from ±90 on a decelerating curve. When the second half ends, finishFlip leaves the
 * end view shown and in front, then the constructor's callback runs. Both halves use durationMs
 * and keep their final frame through fillAfter.
 */
package view.flip;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

import com.obsavio.android.container.WireContainer;

public class FlipAnimation extends Animation
{
    private final WireContainer startView;
    private final WireContainer endView;
    private final long durationMs;
    private final Runnable onEnd;
    private boolean pending = true;

    public FlipAnimation(WireContainer startView, WireContainer endView, long durationSeconds,Runnable r)
    {
        this.startView = startView;
        this.endView = endView;
        // Seconds become milliseconds, e.g. 2 becomes 2000; this is the duration each half
        // receives.
        this.durationMs  = durationSeconds * 1000;
        this.onEnd       = r;
        this.setDuration(durationSeconds);
        this.setFillAfter(true);
        this.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    public void startFlip()
    {
        // The pivot is the start view's centre, halved in integers, e.g. 301 px wide gives 150.
        int centerX = startView.getWidth() / 2;
        int centerY = startView.getHeight() / 2;

        Animation animation = new Rotate3dAnimation(0, 90, centerX, centerY);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        animation.setInterpolator(new AccelerateInterpolator());
        // reverse is true here, so the second half shows endView and turns it in from -90.
        animation.setAnimationListener(new FirstHalfListener(true, startView, endView, durationMs));

        startView.startAnimation(animation);
    }

    /**
     * Sets the final state after both halves, with endView shown and raised above startView.
     */
    void finishFlip()
    {
        startView.hide();
        endView.show();
        endView.bringToFront();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Inner class: rotates the view around the Y axis from one angle to another
     */
    private class Rotate3dAnimation extends Animation
    {
        private final float fromDegrees;
        private final float toDegrees;
        private final float centerX;
        private final float centerY;
        /**
         * One Camera per animation, reused on every frame.
         */
        private final Camera camera;

        public Rotate3dAnimation(int fromDegrees, int toDegrees, float centerX, float centerY)
        {
            this.fromDegrees = fromDegrees;
            this.toDegrees   = toDegrees;
            this.centerX     = centerX;
            this.centerY     = centerY;
            camera           = new Camera();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation transformation)
        {
            // Linear interpolation of the angle: from 0 to 90 at interpolatedTime 0.5 gives 45
            // degrees.
            float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime;

            Matrix matrix = transformation.getMatrix();
            // save and restore bracket the rotation, so each frame starts from a neutral camera
            // instead of adding to earlier angles.
            camera.save();
            camera.rotateY(degrees);
            camera.getMatrix(matrix);
            camera.restore();

            // Shifting the centre to the origin before the rotation and back after it makes the
            // view turn about its centre rather than its top-left corner.
            matrix.preTranslate(-centerX, -centerY);
            matrix.postTranslate(centerX, centerY);
        }
    }

    /**
     * Listens for the first half of the flip to finish,
     * then triggers the second half via a runnable on the container.
     */
    private class FirstHalfListener implements Animation.AnimationListener
    {
        private final boolean reverse;
        private final WireContainer first;
        private final WireContainer second;
        private final long duration;

        public FirstHalfListener(boolean reverse, WireContainer first,
                                 WireContainer second, long duration)
        {
            this.reverse  = reverse;
            this.first    = first;
            this.second   = second;
            this.duration = duration;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // The second half is queued through first.post instead of being started from inside
            // this end callback.
            first.post(new SecondHalfFlip(reverse, first, second, duration));
        }
    }

    /**
     * Inner class: swaps the visible container and rotates it from +/-90 to 0 degrees
     * (second half); when done, finishes the flip and fires onEnd.
     */
    private class SecondHalfFlip implements Runnable, Animation.AnimationListener
    {
        private final boolean reverse;
        private final WireContainer first;
        private final WireContainer second;
        private long duration;

        public SecondHalfFlip(boolean reverse, WireContainer first,
                              WireContainer second, long duration)
        {
            this.reverse  = reverse;
            this.first    = first;
            this.second   = second;
            this.duration = duration;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationRepeat(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            // finishFlip sets the final visibility before onEnd runs, so the callback sees the
            // finished state.
            FlipAnimation.this.finishFlip();
            onEnd.run();
        }

        /**
         * Visibility switches before the rotation starts, so the newly shown container begins
         * edge-on at ±90 and turns to face the viewer; with reverse false, first is shown and
         * turns from 90.
         */
        @Override
        public void run()
        {
            // The pivot comes from first's size and is also used when second is the one rotating.
            int centerX = first.getWidth() / 2;
            int centerY = first.getHeight() / 2;

            Animation animation;

            if (reverse)
            {
                first.setVisibility(View.GONE);
                second.setVisibility(View.VISIBLE);
                second.requestFocus();
                animation = new Rotate3dAnimation(-90, 0, centerX, centerY);
            }
            else
            {
                second.setVisibility(View.GONE);
                first.setVisibility(View.VISIBLE);
                first.requestFocus();
                animation = new Rotate3dAnimation(90, 0, centerX, centerY);
            }

            animation.setDuration(duration);
            animation.setFillAfter(true);
            animation.setInterpolator(new DecelerateInterpolator());
            // Reporting back to this object lets onAnimationEnd finish the flip.
            animation.setAnimationListener(this);

            if (reverse)
            {
                second.startAnimation(animation);
            }
            else
            {
                first.startAnimation(animation);
            }
        }
    }
}
