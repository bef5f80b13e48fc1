/*
 * Connects the loader's user-interaction callbacks to whichever MCActivity AppMain.currentActivity
 * holds at the moment of each call, forwarding prompts, messages and progress updates to it. Each
 * method reads the field once into a local, so the null check and the call act on the same
 * activity even if the field changes meanwhile. When no activity is present, void methods do
 * nothing, getProgress reports 0, askYesNo returns its fallback and the confirmation methods
 * return false.
 */
package app.core2;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.MCActivity;

import app.language.LanguageManager;
import app.sync.ApplicationLoader;

public class ActivityBridge extends ApplicationLoader{

	/**
	 * Gets the answer from the activity's askYesNoBlocking, passing answerWithoutScreen along as
	 * well.
	 */
	@Override
	public boolean askYesNo(String message,	boolean answerWithoutScreen) {
		
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {			
			return activity.askYesNoBlocking(message, answerWithoutScreen);
		}
		
		// With no activity to ask, the answer equals answerWithoutScreen.
		return answerWithoutScreen;
	}

	@Override
	public void stopProgress() {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.stopProgress();
		}
	}
	
	@Override
	public int getProgress() {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			return activity.getProgress();
		}
		return 0;
	}

	/**
	 * Returns false with no activity, so callers treat a missing screen as a password that was not
	 * changed.
	 */
	@Override
	public boolean changeExpiredPassword() {
		MCActivity activity = AppMain.currentActivity;
		if(activity == null){
			return false;
		}
		if(activity instanceof MCActivity) {
			// The password change result is reported from changeExpiredPassword.
			return activity.changeExpiredPassword();
		}
		return false;
	}

	@Override
	public boolean acceptPrivacyTerms(String terms) {
		MCActivity activity = AppMain.currentActivity;
		if(activity == null){
			return false;
		}
		if(activity instanceof MCActivity) {
			// Whether the privacy terms were accepted comes from askPrivacyAcceptance.
			return activity.askPrivacyAcceptance(terms);
		}
		return false;
	}

	/**
	 * Returns false without an activity, so session termination counts as not confirmed.
	 */
	@Override
	public boolean confirmSessionTerminate() {
		MCActivity activity = AppMain.currentActivity;
		if(activity == null){
			return false;
		}
		if(activity instanceof MCActivity) {
			// The answer comes from waitForSessionTerminate.
			return activity.waitForSessionTerminate();
		}
		return false;
	}

	@Override
	public void setProgress(int progressIdx) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.setProgressPercent(progressIdx);
		}
	}

	@Override
	public void setCommRunning(boolean running) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			// The flag is passed on to the progress helper's setCommRunning.
			activity.setCommRunning(running);
		}
	}

	@Override
	public void setProgressRange(int min, int max) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.setProgressRange(min, max);
		}
	}

	/**
	 * Hiding maps to resetProgress on the activity; there is no separate hide call.
	 */
	@Override
	public void hideProgress() {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.resetProgress();
		}
	}

	@Override
	public void showMessage(String message) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			// showMessage always titles the dialog with the localized "ProgramName" string from
			// table 0, while showDialog lets the caller pick the title.
			activity.showMessageSafe(message, LanguageManager.getString(0, "ProgramName"));
		}
	}

	@Override
	public void showDialog(String message, String title) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.showMessageSafe(message, title);
		}
	}

	@Override
	public void showProgress(String message) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			// An indeterminate spinner (style 0) with the message.
			activity.showProgress(message);
		}
	}

	@Override
	public void showProgressBar(String message) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			// A determinate horizontal bar (style 1, ProgressDialog.STYLE_HORIZONTAL) with the message.
			activity.showProgressWithOptions(message, false, true, 1);
		}
	}

	@Override
	public void updateProgressMessage(String message) {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			activity.updateProgressMessage(message);
		}
	}

	@Override
	public void show() {
		MCActivity activity = AppMain.currentActivity;
		if(activity != null && activity instanceof MCActivity) {
			// show takes no message and uses the activity's default progress display.
			activity.showDefaultProgress();
		}
	}
}
