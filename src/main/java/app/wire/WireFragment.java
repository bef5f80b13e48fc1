/*
 * Hosts a screen built from a wire file: onCreateView reads the fragment arguments, sets up the
 * shared ApplicationContext, a RuntimeManager as session store and an HTTP cookie context, then
 * parses the wire file and returns the resulting RootView. The lifecycle callbacks then drive the
 * parsed screen: pause and resume run the root's suspend and resume actions and stop or restart
 * the layout thread. Start, stop, pause and resume notifications to registered LifecycleListeners
 * are skipped once a parsing error occurred. A global layout listener infers soft keyboard
 * visibility and posts the focused screen's onshow or onhide actions. Parse failures set hasError
 * and show a WireErrorDialog.
 */
package app.wire;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.ClientAppScreenImpl;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.obsavio.android.container.LifecycleListener;
import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.VideoPlayerView;
import com.obsavio.android.core.WireNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

import app.nodes.WireException;
import app.nodes.LayoutTask;
import app.nodes.RuntimeManager;

import app.util2.DisplayUtil;
import app.util2.FileUtils;
import app.util2.Logger;

import app.core.ApplicationContext;
import app.core.JavaScriptContext;
import app.web.CacheManager;
import app.launch.LaunchIntent;
import billing.InAppBilling;

import util.ServiceRegistry;

public class WireFragment extends Fragment {
	private WireNode wireNode;			// The top level node in the Wire file.
	private RootView rootView;			// The view created by the wire file; returned as the fragment's view.
	public HashMap<String, Long> timestamps;
	private boolean fullscreen;
	/**
	 * Created in onCreateView; addListener and the lifecycle callbacks iterate it, so they need
	 * onCreateView to have run first.
	 */
	private Set<LifecycleListener> listeners;
	/**
	 * Bundle from onCreateView, kept until restoreListeners replays it to the listeners and clears
	 * it.
	 */
	private Bundle savedState;
	/**
	 * Data URI of the launching intent, handed out once by takeDataUri.
	 */
	private String dataUri;
	private ProgressBar progressBar;
	
	/**
	 * Set in onCreateView to the latest fragment's activity; getCurrentActivity and getScreenId
	 * read it.
	 */
	public static Activity activity;
	public static String mcDir;
	public static WireFragment instance;
	
	boolean hasError = false;	// true after a wire parsing error
	
	/**
	 * Set by the first resumeWire call, letting resumeWire tell the initial resume from a later
	 * return to the screen.
	 */
	private boolean resumed = false;

	private OnGlobalLayoutListener layoutListener;
	/**
	 * Last keyboard state seen by the layout listener; only changes fire onshow/onhide, and
	 * onConfigurationChanged replays the event matching this state.
	 */
	private boolean keyboardShown = false;
	private boolean googlePlayChecked = false;
	/**
	 * Cached by getFocusedScreen and the layout listener so a screen can still be returned when
	 * the window has no focused view.
	 */
	private WireContainer lastFocusedScreen = null;
	
	/**
	 * Created per fragment in onCreateView and installed as the ApplicationContext session store;
	 * resumeWire installs it again.
	 */
	private RuntimeManager parser = null;

	/**
	 * 
	 * @return The activity associated with the current screen.
	 */
	public static Activity getCurrentActivity() {
		return activity;
	}
	public static Fragment getCurrentFragment() {
		return instance;
	}
	private CacheManager wireEngine;
	
	private boolean isWindowTitleHidden() {
		String titlestr = wireNode.getAttribute("windowtitle");
		String titleHide = wireNode.getAttribute("windowtitlehide");		
		// True only when a windowtitle attribute exists and windowtitlehide equals "no" in any
		// case; a missing windowtitlehide gives false. Requires wireNode to have been parsed.
		return ((titlestr != null) && (titleHide != null) && (titleHide.equalsIgnoreCase("no")));
	
	}
	
	private void adjustWindowSize()  {
		DisplayUtil.init();
		if ( isWindowTitleHidden() ){
			Point size = DisplayUtil.getDisplaySize();
			// Shrinks the recorded display height by 40 dp; e.g. 1080x1920 with dpToPx(40)
			// returning 120 becomes 1080x1800.
			DisplayUtil.setDisplaySize(new Point(size.x,size.y - DisplayUtil.dpToPx(40)));
		}		
	}
	
	public void setErrorState( boolean state ){
		hasError = state;
	}
	
	public void updateTitle(){
		// Only a ClientAppScreenImpl activity is changed; any other activity is left as is.
		if ( activity instanceof ClientAppScreenImpl ){
			ClientAppScreenImpl a = (ClientAppScreenImpl) activity;
			boolean hidden = isWindowTitleHidden();
			String titlestr = wireNode.getAttribute("windowtitle");
			// A true result, which requires a windowtitle, shows that text in the title; every
			// other case hides the title bar.
			if ( hidden )
				a.setTitleText(titlestr);
			else	
				a.hideTitleBar();
		}		
	}

	
	public void showWireError( WireException we) {
		ServiceRegistry.logger.logError(1, we.getMessage(), null);
		// The error is logged at level 1 first, then the dialog is built on the UI thread, where
		// it must be shown.
		this.getActivity().runOnUiThread(new WireErrorDialog(this, we) );						
	}
	
	void showPlayServicesDialog() {		
		getActivity().runOnUiThread( new Runnable() {
			@Override
			public void run() {
				RootView view = new RootView(WireFragment.getCurrentActivity());
				final AlertDialog.Builder db = new AlertDialog.Builder(WireFragment.getCurrentActivity());
				db.setTitle("Google Play Services");
				db.setView(view);
				db.setMessage("Google Play Services is either disabled or needs to be updated.");
				db.setIcon(android.R.drawable.ic_dialog_alert);
				db.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						Logger.info("WireFragment", "Launching Google Play Services entry in Play store.");
						// Opens the store app page first and falls back to the web page when no
						// activity handles the market URI.
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("market://details?id=com.google.android.gms"));
							startActivity(intent);
						} catch(android.content.ActivityNotFoundException anfe) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.google.android.gms"));
							startActivity(intent);
						}
					}
				});
				db.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling the dialog marks the controller busy.
						AppMain.controller.setBusy(true);
					}
				});
				db.show();
			}
		});
	}
	
	public boolean isBackgroundAllowed() {
		return false;
	}

	/**
	 * Check if Google Play Services is enabled. Only checked once per fragment.
	 * @throws WireException If there was an unrecoverable error with regards to Google Play Services.
	 */
	public void checkGooglePlayServices() throws WireException {
		if (googlePlayChecked)
			return;

		// Set before the check so any later call returns at once, even after this one threw or
		// showed the dialog.
		googlePlayChecked = true;

		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        // Status 0 returns without any dialog. Otherwise isUserRecoverableError(status) decides between throwing
        // and showing the dialog.
        if ( status == 0 )
        	return;

		if ( GooglePlayServicesUtil.isUserRecoverableError(status) == false )
			throw new WireException("There was an unrecoverable error with regards to Google Play Services.");

		// If here, then Google Play Services is either disabled or needs to be updated.
		showPlayServicesDialog();
	}

	public void reportError( final String errorMessage ) {
		// Runs the controller's reportError on a background thread; only args[0], the message, is
		// read.
		AsyncTask<String, Void, Void> worker = new AsyncTask<String, Void, Void>(){
			@Override
			protected Void doInBackground(String... args) {
				AppMain.controller.reportError(args[0]);
				return null;
			}
		};
		worker.execute(errorMessage, null, null);
	}
	
	void runOnHideEvent() {
		// Runs the focused screen's "onhide" event after the soft keyboard hides.
		ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(null) {
			@Override
			protected void execute() {
				// Focus is resolved when the task runs on the session store's queue, not when it
				// is posted.
				WireContainer focusedScreen = getFocusedScreen();
				if ((focusedScreen != null) && (focusedScreen.getAttributeManager().hasAttribute("onhide"))) {
					String string = focusedScreen.getAttributeManager().getAttribute("onhide", focusedScreen);
					// Exceptions from the onhide action are caught and logged, so they do not
					// escape the layout task.
					try {
						focusedScreen.getRootView().getActionManager().runActionByName(string, focusedScreen, focusedScreen.getAttributeManager().getAttributes());
					} catch(Exception e) {
						Logger.errorFormatWithThrowable("WireFragment", e, "There was an error running an ONHIDE event: %s.", e.getMessage());
					}
				}
			}

			@Override
			public String toString() {
				return "WireFragment: onKeyboardHidden";
			}
		} );
	}

	void runOnShowEvent() {
		// Runs the focused screen's "onshow" event after the soft keyboard shows.
		ApplicationContext.getInstance().getSessionStore().postAction(new LayoutTask(null) {
			@Override
			protected void execute() {
				// Focus is resolved when the task runs, as in runOnHideEvent.
				WireContainer focusedScreen = getFocusedScreen();
				if ((focusedScreen != null) && (focusedScreen.getAttributeManager().hasAttribute("onshow"))) {
					String string = focusedScreen.getAttributeManager().getAttribute("onshow", focusedScreen);
					// Exceptions from the onshow action are caught and logged rather than
					// rethrown.
					try {
						focusedScreen.getRootView().getActionManager().runActionByName(string, focusedScreen, focusedScreen.getAttributeManager().getAttributes());
					} catch(Exception e) {
						Logger.errorFormatWithThrowable("WireFragment", e, "There was an error running an ONSHOW event: %s.", e.getMessage());
					}
				}
			}

			@Override
			public String toString() {
				return "WireFragment: onKeyboardShown";
			}
		} );
	}

	public CacheManager getEngine() {
		return wireEngine;
	}

	/**
	 * Resolution order: a focused WireContainer is returned directly without touching the cache;
	 * with no focus the cached lastFocusedScreen is returned; otherwise the nearest WireContainer
	 * ancestor is found, cached and returned, or null is cached when there is none.
	 */
	public WireContainer getFocusedScreen() {
		View currentFocus = getActivity().getWindow().getCurrentFocus();
		if (currentFocus instanceof WireContainer)
			return (WireContainer)currentFocus;				
		else if (currentFocus == null)				
			return lastFocusedScreen;
		else {
			ViewParent v = currentFocus.getParent();
			while ((v != null) && (v instanceof WireContainer == false))
				v = v.getParent();

			if (v != null) {
				lastFocusedScreen =	(WireContainer)v;
				return (WireContainer)v;
			} else {
				lastFocusedScreen = null;
				return null;
			}
		}
	}

	public String getScreenId() {
		// Requires the current activity to be a ClientAppScreenImpl with a current wire; the id is
		// that wire's prefix and keys this screen's result handler and subroutine intent.
		return ((ClientAppScreenImpl)getCurrentActivity()).getCurrentWire().getPrefix();
	}

	public String takeDataUri() {
		// Returns "" when no URI is pending and clears it either way, so only the first call after
		// onCreateView sees the URI.
		String rv = ""; 
		if ( dataUri != null )
			rv += this.dataUri;
		dataUri = null;
		return rv;
	}

	/**
	 * This method uses an internal request code (1200) to only pass this
	 * call to the intent passthru handling code.
	 */
	public void dispatchInternalResult() {
		ApplicationContext.getInstance().dispatchActivityResult( this.getScreenId(), 1200, Activity.RESULT_OK, null);
	}
		
	@Override
	@SuppressLint("NewApi")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// An error state is logged and the controller marked busy, but dispatch below still
		// proceeds.
		if (hasError) {
			ServiceRegistry.logger.logError(1, "Fatal Error On Activity Result :: requestCode" + requestCode,null);
			AppMain.controller.setBusy(true);			
		}

		// Dispatch order is video player, then screen result handlers, then in-app billing, then
		// the base class; the first that claims the result wins. Request 61441 is consumed here
		// even when the result is not RESULT_OK.
		if (requestCode == 61441) {
			if (resultCode == Activity.RESULT_OK) {
				VideoPlayerView.dispatchActivityResult(data);
			}
		} else if ( ApplicationContext.getInstance().dispatchActivityResult(this.getScreenId(), requestCode, resultCode, data ) == true ) {
			// Handled; don't call super.
		} else if ( InAppBilling.onActivityResult(requestCode, resultCode, data) ) {
			// When billing claims the result, only request 1005 also reaches the base class; any
			// other code is just logged.
			if(requestCode == 1005)
			super.onActivityResult(requestCode, resultCode, data);
			else
				Logger.verbose("WireFragment", "Received Facebook's authorization return value.");
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);

		// Recomputes the display size for the new configuration before the layout is rebuilt.
		adjustWindowSize();

		if (lastFocusedScreen != null)
			lastFocusedScreen.requestFocus();

		// The tree is prepared and laid out again for the new size, then the event for the last
		// known keyboard state fires again.
		if (rootView != null) {
			ApplicationContext.getInstance().getSessionStore().prepareTree(rootView);
			ApplicationContext.getInstance().getSessionStore().resetLayout(rootView);
			if (keyboardShown)
				runOnShowEvent();
			else
				runOnHideEvent();
		} else {
			Logger.error("WireFragment", "Root view was null in onConfigurationChanged.  This is bad.");
		}
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getActivity().getIntent();
		Bundle args = getArguments();
		// The fragment must be created with arguments holding mcdir, mcwiredir and wirefilename.
		mcDir = args.getString("mcdir");
		String mcWireDir = args.getString("mcwiredir");

		FileUtils.setContext( getActivity() );
		FileUtils.setBaseDir(mcDir);
		
		ApplicationContext.initialize(this.getActivity());
		
		/* Handle any incoming data
		 * ------------------------------------------------------------------ */
		Uri data = intent.getData();
		if ( data != null )
			dataUri = data.toString();

		instance = this;
		// activity has to be set before getScreenId on the next lines, which reads it through
		// getCurrentActivity.
		activity = this.getActivity();
		listeners = new HashSet<LifecycleListener>();
		// The parser is keyed to this screen and becomes the session store that layout tasks are
		// posted to.
		parser = new RuntimeManager(getScreenId());	
		ApplicationContext.getInstance().setSessionStore(parser);

		ApplicationContext.getInstance().configure();
		InAppBilling.bind();
		LaunchIntent.registerIntents();
		LaunchIntent.registerSubroutineIntent(getScreenId());
		
		CookieSyncManager.createInstance(getActivity());
		// Cookies go into one BasicCookieStore attached to an HttpContext that is published
		// through ApplicationContext.
		CookieStore cookieStore = new BasicCookieStore();
		HttpContext httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

		ApplicationContext.getInstance().setHttpContext(httpContext);

		progressBar = new ProgressBar(getActivity().getBaseContext(), null, android.R.attr.progressBarStyleLargeInverse);
		progressBar.setIndeterminate(true);

		fullscreen = true;  // default to fullscreen
		String applicationId = null;
		/* Parse the wire file
		 * -------------------------------------------------------------- */
		try {			
			Logger.infoFormat("WireFragment", "Acme Android engine v%s starting.", AppConfig.getEngineFriendlyName());
			wireEngine = CacheManager.getInstance();
			String wireFileName = args.getString("wirefilename");
			applicationId=ApplicationContext.getInstance().getProperties().getProperty("applicationId");
			// Fullscreen flags are set only for "yes" in any case; any other value, or none, turns
			// fullscreen off.
			if (ApplicationContext.getInstance().getProperties().getProperty("fullscreen") != null
					&& ApplicationContext.getInstance().getProperties().getProperty("fullscreen")
							.equalsIgnoreCase("yes")) {
				fullscreen = true;
				getActivity().getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				fullscreen = false;
			}

			if (null == wireFileName) {
				throw new WireException("No wire file to parse ");
			}

			try {				
				// mcWireDir is joined to the file name with no separator, so it must end with one.
				String fullWireFn = mcWireDir + wireFileName;
				File wire = new File(fullWireFn);
				FileInputStream input = new FileInputStream(wire);			
				int lastSlash = mcDir.lastIndexOf("//");
				String mcFile = (lastSlash >= 0)?mcDir.substring(0,lastSlash):mcDir;  
				String tag = "file://" + mcFile;	    				
				ApplicationContext.getInstance().setAppTag(tag);	
				// The JavaScript functions file takes the wire file's name with .html, e.g.
				// main.wire becomes main.html.
				JavaScriptContext.setFunctionsFile(wire.getName().replace(".wire",".html"));			
				try {
					wireNode = parser.parseWire(input, null);
				} finally {
					// Closed even when parsing throws.
					input.close();
				}
				ServiceRegistry.logger.logError(3, "Parsing Complete ------------ ", null);
			} catch (IOException e) {
				// I/O failures, including a missing file, are rethrown as WireException so the
				// outer handler shows the error dialog.
				throw new WireException("Error parsing wire file: " + e.getMessage());
			}

			adjustWindowSize();
			updateTitle();
			// Reached only after a successful parse; adjustWindowSize and updateTitle above read
			// wireNode attributes.
			rootView = (RootView) parser.createRootView(wireNode);
			// Builds the wire's styles, data sources, actions and main node into the new root.
			parser.configureRootView(wireNode, rootView);
			ServiceRegistry.logger.logError(3,"Building RootView Complete  -------------",null);
			for (final LifecycleListener listener : listeners)
				listener.onSaveInstanceState(savedInstanceState);
		} catch (WireException e) {
			// hasError makes the start, stop, pause and resume callbacks skip listener
			// notifications and lets OkClickListener act on the dialog's OK.
			hasError = true;
			Logger.errorWithThrowable("WireFragment", e, "Wire Parsing Error: " + e.getMessage());			
			showWireError(e);
		}		
		String pushEnabled = ApplicationContext.getInstance().getProperties().getProperty("pushEnabled");
		// Needs pushEnabled to be exactly "yes" or "parse" (case-sensitive) and passes the
		// applicationId read above, which is still null if the try block failed before reading it.
		if(pushEnabled != null && (pushEnabled.equals("yes") || pushEnabled.equals("parse"))){
			ApplicationContext.getInstance().dispatchMessage(applicationId);
		}
		// Keeps the soft keyboard hidden when the screen first appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		if (rootView != null) {
			// Registered only when a root view exists; removeLayoutListener detaches this same
			// instance.
			layoutListener = new OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					if (rootView == null)
						return;
					Rect r = new Rect();
					rootView.getWindowVisibleDisplayFrame(r);
					int screenHeight = rootView.getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int keypadHeight = screenHeight - (r.bottom - r.top);

					// A gap above 100 px counts as a keyboard: height 1920 with a visible frame of
					// 0..1100 gives 820, shown; a frame of 60..1920 gives 60, not shown.
					boolean isKeyboardShown = (keypadHeight > 100);
					// Only transitions fire events, so repeated layouts with the keyboard open run
					// onshow once.
					if ((isKeyboardShown) && (keyboardShown == false))
						runOnShowEvent();
					else if ((isKeyboardShown == false) && (keyboardShown))
						runOnHideEvent();

					keyboardShown = isKeyboardShown;

					lastFocusedScreen = getFocusedScreen();
				}
			};

			rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
		}

		// Kept for restoreListeners, which replays it to listeners added later.
		savedState = savedInstanceState;
		return this.rootView;
	}

	@Override
	public void onDestroy() {
		// Listeners hear of destruction even after a parsing error, unlike the other callbacks.
		for (final LifecycleListener listener : listeners)
			listener.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();

		suspendWire();
	}

	@Override
	public void onResume() {
		super.onResume();

		resumeWire();
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!hasError)
			for (final LifecycleListener listener : listeners)
				listener.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (!hasError)
			for (final LifecycleListener listener : listeners)
				listener.onStop();
	}
	
	public String getScreenOrientation(){
		Point size = new Point();
		this.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		int width = size.x;
		int height = size.y;
		// Compares the default display's size; e.g. 1080x1920 is portrait, 1920x1080 landscape,
		// and equal sides square.
		if (width == height) {
			return "square";
		}else{
			return width < height ? "portrait" : "landscape";
		}
	}

	public void suspendWire() {
		Logger.info("WireFragment", "Pausing WireFragment.");

		// Without a root view only the layout thread and playback are stopped.
		if (rootView == null) {
			ApplicationContext.getInstance().getSessionStore().stopLayoutThread();
			ApplicationContext.getInstance().stopAllPlayback();
			return;
		}

		if (!hasError)
			for (final LifecycleListener listener : listeners)
				listener.onPause();

		if (rootView != null) {
			try {
				// Suspend action failures are logged so the layout thread and playback are still
				// stopped below.
				rootView.getActionManager().runSuspendActions(rootView);
			} catch(Exception e) {
				Logger.errorFormatWithThrowable("WireFragment", e, "Error running suspend actions: %s.", e.getMessage());
			}
		}

		if (rootView != null)
			rootView.unregisterShakeListener();

		ApplicationContext.getInstance().getSessionStore().stopLayoutThread();
		ApplicationContext.getInstance().stopAllPlayback();
	}

	public void addListener(final LifecycleListener listener) {
		listeners.add(listener);
	}

	public void restoreListeners() {
		// Replays the bundle saved in onCreateView to every listener, then drops it, so a second
		// call passes null.
		for (final LifecycleListener listener : listeners)
			listener.onSaveInstanceState(savedState);

		savedState = null;
	}

	public void removeLayoutListener() {

		// Needs both the root view and the listener registered in onCreateView; otherwise nothing
		// happens.
		if (rootView != null && layoutListener != null)
			rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
	}

	public void resetEngine() {
		// Removes the ApplicationContext result handler stored under this screen's id.
		ApplicationContext.getInstance().removeResultHandler(getScreenId());
	}

	public void restart() {
		System.out.println("restart Method called -------------------------------------");
	}

	public void resumeWire() {
		Logger.info("WireFragment", "Resuming WireFragment.");

		// Reinstalls this fragment's parser as the session store before resuming, so the layout
		// thread resumed is this screen's.
		ApplicationContext.getInstance().setSessionStore(parser);
		ApplicationContext.getInstance().getSessionStore().resumeLayoutThread();

		// Taken from ApplicationContext rather than the rootView field; when null, invalidation
		// and resume actions are skipped.
		RootView root = ApplicationContext.getInstance().getContainer();
		ServiceRegistry.logger.logError(3,"WireFragment Starting onResume with started : " + resumed + " root is null : " + (root == null),null);
		
		if (root != null)
			root.invalidate();

		/*
		 * Only do the resume actions on subsequent resumes.
		 */
		if (resumed && root != null) {
			try {
				ServiceRegistry.logger.logError(3,"WireFragment Starting to run resume actions: ",null);
				// Errors in resume actions are logged at level 1 and do not stop the listener
				// notifications below.
				root.getActionManager().runResumeActions(root);
				ServiceRegistry.logger.logError(3,"WireFragment Finished running resume actions: ",null);
			} catch(Exception error){
				ServiceRegistry.logger.logError(1,"WireFragmentError running resume actions:",error);
			}
		}

		resumed = true;

		if (!hasError)
			for (final LifecycleListener listener : listeners)
				listener.onResume();
	}
}
