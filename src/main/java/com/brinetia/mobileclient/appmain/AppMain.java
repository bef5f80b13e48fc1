package com.brinetia.mobileclient.appmain;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.util.DisplayMetrics;

import java.util.Calendar;

import com.brinetia.mobileclient.R;

import app.core2.BaseUrl;
import app.core2.DeviceInfo;
import app.core2.InactivityTimer;
import app.startup.CustomAppResourceHandler;
import session.ClientSession;

/**
 * The Application of the client. It holds the app-wide state that screens, services and the
 * engines share: the running session (controller), the inactivity timer, the current screen and
 * the flags that drive start-up and shutdown.
 */
public class AppMain extends Application {

	/** The running client session; SplashScreen creates it on first start. */
	public static ClientSession controller;

	public static AppMain instance;

	/** The chat bot service's settings (Cognito identity pool and AWS region) that ChatBotActivity reads; onCreate fills them from res/values/config.xml. */
	public final Config config = new Config();

	public static class Config {
		public String identityPoolId;
		public String awsRegion;
	}

	public static Context appContext;

	/** The screen in front, set by MCActivity when it resumes. */
	public static MCActivity currentActivity;

	public static InactivityTimer inactivityTimer;

	public static PowerManager.WakeLock wakeLock;

	/** True while the app-wide services and session still have to be built (see SplashScreen). */
	public static boolean initNeeded = true;

	public static boolean finishRequested = false;

	/** True while the app list screen is in front. */
	public static boolean active = false;

	public static BaseUrl baseUrl;

	public static DeviceInfo deviceInfo;

	public static CustomAppResourceHandler customAppResourceHandler;

	public static String copyrightYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));

	/** Number of push messages received since the user last opened them. */
	private static int unreadMessageCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		appContext = getApplicationContext();
		config.identityPoolId = getString(R.string.aws_identity_pool_id);
		config.awsRegion = getString(R.string.aws_region);
	}

	public static AppMain getInstance() {
		return instance;
	}

	public static synchronized int getUnreadMessageCount() {
		return unreadMessageCount;
	}

	public static synchronized void setUnreadMessageCount(int count) {
		unreadMessageCount = count;
	}

	public static DisplayMetrics getScreenMetrics() {
		return appContext.getResources().getDisplayMetrics();
	}
}
