package com.brinetia.mobileclient.appmain;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;

import app.dialog.ProgressDialogHelper;
import app.drawing.FileStore;
import app.language.LanguageManager;
import app.license.ResultCode;
import app.notifications.NotificationMessage;

import com.brinetia.mobileclient.screens.NotificationMessageCenterScreen;
import com.brinetia.mobileclient.screens.NotificationMessageDetailScreen;

import util.ServiceRegistry;
import util.StringUtils;

/**
 * Base of the client's screens. The screen in front is AppMain.currentActivity, through which the
 * engine and the loaders show progress, messages and questions, and the inactivity timer asks it
 * to finish.
 */
public class MCActivity extends AppCompatActivity {

	protected ProgressDialogHelper progressHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progressHelper = new ProgressDialogHelper(this);
		AppMain.currentActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppMain.currentActivity = this;
		new ProgressDialogHelper(this);
		handleNotificationIntent(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one, so handleNotificationIntent in onResume reads
		// the latest notification extras.
		setIntent(intent);
	}

	/**
	 * A pause of the app list or the message center records it as the last activity, the one EntryActivity
	 * reopens with no extras; the screens that need their extras (a message's detail, an app, a help page) are not.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (!(this instanceof AppMainScreen || this instanceof NotificationMessageCenterScreen)) {
			return;
		}
		SharedPreferences.Editor editor = FileStore.getPreferences().edit();
		editor.putString("lastActivity", getClass().getName());
		editor.commit();
	}

	/**
	 * When launched from a notification, the notification is updated with "U" and its detail
	 * screen opens. With no ID, a non-OK result or an exception, the message center opens instead.
	 * Either way the activity finishes. The screens outside MCActivity (ScreenPreferences) call it too.
	 */
	public static void handleNotificationIntent(Activity activity) {
		if (activity.getIntent().getBooleanExtra("LAUNCH_FROM_NOTIFICATION", false)) {
			AppMain.setUnreadMessageCount(0);
			Intent intent = new Intent(activity, NotificationMessageCenterScreen.class);
			String notifId = activity.getIntent().getStringExtra("NOTIF_ID");
			if (!StringUtils.isEmpty(notifId)) {
				NotificationMessage notifMsg = new NotificationMessage(notifId, "U");
				try {
					if (AppMain.controller.commClient.getNotification(notifMsg) == ResultCode.OK) {
						intent = new Intent(activity, NotificationMessageDetailScreen.class);
						intent.putExtra("NOTIFICATION_MSG", notifMsg);
					}
				} catch (Exception exp) {
					ServiceRegistry.logger.logError(1, activity.getClass().getName() + ":launchActivityCenter ", exp);
				}
			}
			activity.startActivity(intent);
			activity.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (AppMain.currentActivity == this) {
			AppMain.currentActivity = null;
		}
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		if (AppMain.inactivityTimer != null) {
			AppMain.inactivityTimer.touch();
		}
	}

	/** Screens with an options menu fill it here. */
	public boolean createOptionsMenu(Menu menu) {
		return false;
	}

	/** Screens with an options menu update it here before it shows. */
	public boolean updateOptionsMenu(Menu menu) {
		return false;
	}

	/** Screens with an options menu may prepare it here. */
	public boolean onPrepareMenu(Menu menu) {
		return false;
	}

	/** Makes this screen the one that shows progress. */
	public void createProgressHelper() {
		progressHelper = new ProgressDialogHelper(this);
	}

	/** Asks the screen to close; the inactivity timer calls it on logoff timeout. */
	public void requestFinish() {
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/** Finishes the screen when a finish was requested while it was not in front. */
	public void requestFinishIfNeeded() {
		if (AppMain.finishRequested) {
			requestFinish();
		}
	}

	public boolean changeExpiredPassword() {
		return false;
	}

	public boolean askPrivacyAcceptance(String privacyTerms) {
		return false;
	}

	/** Screens that can ask whether to end a duplicate session do so here. */
	public boolean waitForSessionTerminate() {
		return false;
	}

	public void showTerminateSessionDialog() {
	}

	/**
	 * Asks a yes/no question. From a worker thread it shows the dialog on the main thread and
	 * waits for the answer; on the main thread it cannot wait and answers no.
	 */
	public boolean askYesNoBlocking(final String message, boolean suspend) {
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			return false;
		}
		final boolean[] answer = new boolean[1];
		final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				ProgressDialogHelper.createAlertBuilder(MCActivity.this)
						.setTitle(LanguageManager.getMainString("ProgramName"))
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(LanguageManager.getMainString("Yes"), (d, w) -> {
							answer[0] = true;
							latch.countDown();
						})
						.setNegativeButton(LanguageManager.getMainString("No"), (d, w) -> latch.countDown())
						.show();
			}
		});
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return answer[0];
	}

	/** Shows a message from any thread. */
	public void showMessageSafe(final String text, final String title) {
		runOnUiThread(new Runnable() {
			public void run() {
				showMessage(text, title);
			}
		});
	}

	public void showMessage(String text, String title) {
		if (isFinishing()) {
			return;
		}
		ProgressDialogHelper.createAlertBuilder(this)
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(LanguageManager.getMainString("OK"), null)
				.show();
	}

	public int getProgress() {
		return progressHelper.getProgress();
	}

	/** Sets the range that later percentages fill. */
	public void setProgressRange(int min, int max) {
		progressHelper.setProgressRange(min, max);
	}

	/** Moves the progress bar to a percentage of the current range. */
	public void setProgressPercent(int percent) {
		ProgressDialogHelper.setProgressPercent(percent);
	}

	public void setCommRunning(boolean running) {
		progressHelper.setCommRunning(running);
	}

	public void showProgress(String message) {
		progressHelper.showProgress(message);
	}

	public void showProgressWithOptions(String message, boolean indeterminate, boolean cancelable,
			int style) {
		progressHelper.showProgressDialogFull(message, indeterminate, cancelable, style);
	}

	/** Shows the spinner with the last progress message. */
	public void showDefaultProgress() {
		progressHelper.showDefaultProgress();
	}

	public void updateProgressMessage(String message) {
		progressHelper.setMessage(message);
	}

	public void resetProgress() {
		progressHelper.hideProgressDialog();
	}

	public void stopProgress() {
		progressHelper.setCommRunning(false);
		progressHelper.hideProgressDialog();
	}

	public void dismissProgress() {
		progressHelper.hideProgressDialog();
	}

	public void endProgress() {
		stopProgress();
	}
}
