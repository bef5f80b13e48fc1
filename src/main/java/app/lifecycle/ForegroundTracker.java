package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.lang.ref.WeakReference;

import app.core2.ActionType;
import app.core2.EventCategory;
import app.license.MessageType;

import util.Stopwatch;

/**
 * <p/>
 * Detects when an app is in the foreground as opposed to background. This is difficult for an app with multiple
 * activities because during an activity transition every app activity briefly loses focus, however your app may
 * still be visible and interactive to the user in the next onCreate'd activity.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {
	public static final String TAG = "g1.a";
	private static ForegroundTracker instance;
	private boolean inForeground;
	private Activity currentActivity;
	/**
	 * The no-argument Handler binds to the looper of the thread that first calls initialize, so
	 * that thread needs a looper. The delayed background checks run there.
	 */
	private Handler handler = new Handler();
	private Runnable pendingBackgroundTask;

	Stopwatch foregroundTimer;

	public static ForegroundTracker getInstance(Application application) {
		if (null == instance) {
			initialize(application);
		}
		return instance;
	}

	/**
	 * Registers the callbacks only once. Later calls return the same instance and ignore their
	 * argument.
	 */
	public static ForegroundTracker initialize(Application application) {
		if (null == instance) {
			instance = new ForegroundTracker();
			application.registerActivityLifecycleCallbacks(instance);
		}
		return instance;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// The most recently started activity is the reference that onWentBackground compares
		// against.
		currentActivity = activity;
		if (pendingBackgroundTask != null) {
			// a starting activity cancels the pending background check
			handler.removeCallbacks(pendingBackgroundTask);
		}

		//went_foreground:
		if (!inForeground && activity != null && !activity.isChangingConfigurations()) {
			// The flag and foregroundTimer are set together, so foregroundTimer is non-null whenever inForeground
			// is true.
			inForeground = true;
			Log.w(TAG, "became foreground ");//Acts like onResume but for the application as a whole
			foregroundTimer = new Stopwatch(true);
		} else
			Log.i(TAG, "still foreground ");

	}


	@Override
	public void onActivityResumed(Activity activity) {
	}


	@Override
	public void onActivityPaused(Activity activity) {
		//went_background
		if (!activity
				.isChangingConfigurations()) { //ignore configuration changes such as orientation
			final WeakReference<Activity> activityRef =
					new WeakReference<Activity>(activity); // so activity can be GC'd if need be
			// the app counts as backgrounded only if no activity starts within the delay
			handler.postDelayed(pendingBackgroundTask = new Runnable() {
				@Override
				public void run() {
					onWentBackground(activityRef.get());
				}
			}, 2000L);
		}
	}

	private void onWentBackground(Activity activity) {
		if (inForeground) {
			// Android starts the next activity before stopping the previous one. If this activity
			// is no longer currentActivity, the app is still visible.
			if (activity == currentActivity
					&& activity != null && !activity.isChangingConfigurations()) {
				inForeground = false;
				Log.w(TAG, "went background ");
				// Milliseconds since the app became foreground, logged as a string.
				long duration = foregroundTimer.elapsedMillis();

				Log.d(TAG,"Exec time is " +duration);

				if (com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper.shouldLogSystemMetric()) {
					com.brinetia.mobileclient.shared.metrics.MetricsLoggerHelper.writeTypedMetricsRecordToFile(
							EventCategory.SYSTEM,
							ActionType.AppActivityTime,
							MessageType.AppActivityDuration.getWireName(),
							null,
							null,
							String.valueOf(duration));
				}
			} else
				Log.i(TAG, "still foreground ");
		} else
			Log.i(TAG, "still background");
	}


	@Override
	public void onActivityStopped(Activity activity) {
		//(if needed)  check if there is pending "background" job to do
		if (pendingBackgroundTask != null) {
			handler.removeCallbacks(pendingBackgroundTask);
		}
		// A stop is checked at once, with no two-second wait. It counts only if no other activity
		// has started since.
		onWentBackground(activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
