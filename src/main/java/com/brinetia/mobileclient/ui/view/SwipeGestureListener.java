/*
 * Forwards a view's touch events to a GestureDetector and reports a fast, mostly horizontal fling
 * to a SizeListener as a left or right swipe, located at the gesture's start point.
 */
package com.brinetia.mobileclient.ui.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.brinetia.mobileclient.appmain.AppMain;

import app.cache.SessionTracer.TraceCategory;
import util.ServiceRegistry;

public class SwipeGestureListener implements View.OnTouchListener {
	private final GestureDetector gestureDetector;
	private SizeListener swipeCallback;


	public SwipeGestureListener(Context context, SizeListener swipeCallback) {
		gestureDetector = new GestureDetector(context, new FlingGestureListener());
		this.swipeCallback=swipeCallback;
	}

	@Override
	public boolean onTouch(View v, MotionEvent me) {
		return gestureDetector.onTouchEvent(me);
	}

	private final class FlingGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * The thresholds are in pixels per second and pixels, matching the fling velocity and the
		 * event coordinates.
		 */
		private static final int VELOCITY_THRESHOLD = 100;
		private static final int DISTANCE_THRESHOLD = 100;

		@Override
		public boolean onDown(MotionEvent e) {
			// Returning false lets the view's own handling take the down event; the detector sees
			// the rest of the gesture only if that view keeps receiving it.
			return false;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			ServiceRegistry.logger.logError(2, "Fling Called -------------------------",null);
			try {
				float distanceX = e2.getX() - e1.getX();
				float distanceY = e2.getY() - e1.getY();
				// A swipe needs more horizontal than vertical travel, over 100 px of it, at over
				// 100 px/s. For example, moving from x 50 to x 250 with 30 px of vertical drift at
				// 800 px/s reports a right swipe at (50, start y).
				if (Math.abs(distanceX) > Math.abs(distanceY)
						&& Math.abs(distanceX) > DISTANCE_THRESHOLD
						&& Math.abs(velocityX) > VELOCITY_THRESHOLD) {
					if (distanceX > 0) {
						swipeCallback.onSwipeRight((int) e1.getX(),
								(int) e1.getY());
					} else {
						swipeCallback.onSwipeLeft((int) e1.getX(),
								(int) e1.getY());
					}
					return true;
				}
			} catch (Exception e) {
				String message = String.format(
						"Exception in DSIListViewOnSwipeListener::onFling ==> %s",
						e.getMessage());

				AppMain.controller.logger.trace(TraceCategory.Application, message);

				ServiceRegistry.logger.logError(1, message, e);

			}
			return false;
		}
	}
}
