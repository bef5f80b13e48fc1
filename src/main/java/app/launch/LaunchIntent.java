/*
 * Base class for actions that start another activity and report its outcome. launch stores the
 * parameter map, records the requested screen orientation, runs the subclass's execute and then
 * the finish callback. Later, onActivityResult copies the parameters, adds the subclass's
 * handleResult output under "_launchresults", runs the "oncomplete" action unless the result was
 * cancelled, and restores the saved orientation. registerIntents maps each request name to one
 * shared instance, so every launch replaces that instance's parameter map.
 */
package app.launch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.obsavio.android.container.RootView;

import app.action.ActionManager;
import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.datasource.JsonDataSource;
import app.util2.Logger;
import app.wire.WireFragment;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LaunchIntent {
	/**
	 * This is null until launch runs. getParam, hasParam and onActivityResult dereference it, so
	 * calling them earlier throws NullPointerException.
	 */
	private HashMap<String, String> extras;
	private Runnable finishCallback;
	private int orientation;

	protected abstract void execute();

	protected String getName() {
		return "";
	}

	public abstract int getRequestCode();

	/**
	 * Only "yes" or "true", in any case, count as true. A missing parameter or any other text is
	 * false.
	 */
	boolean getBoolean(String paramName) {
		String s = this.getParam(paramName);

		return "yes".equalsIgnoreCase(s)
				|| "true".equalsIgnoreCase(s);
	}

	/**
	 * Returns null both for a missing key and for a key mapped to null.
	 */
	String getParam(String paramName) {
		if (this.extras.containsKey(paramName)) {
			return this.extras.get(paramName);
		}
		return null;
	}

	HashMap<String, String> getParams() {
		return this.extras;
	}

	public void onActivityResult(int resultCode, Intent data) {
		HashMap<String, String> results = new HashMap<String, String>();

		// Copying keeps "_launchresults" out of the stored parameter map while still passing every
		// launch parameter to the action.
		for (String key : this.extras.keySet()) {
			results.put(key, this.extras.get(key));
		}

		// Put the results into the list results datasource.
		String jsonResults = this.handleResult(resultCode, data);
		if (jsonResults != null) {
			results.put("_launchresults", jsonResults);
		}

		/* at the end, handle the "oncomplete" event if specified. */
		if (this.hasParam("oncomplete")
				&& resultCode != Activity.RESULT_CANCELED) {
			RootView root = ApplicationContext.getInstance().getContainer();
			try {
				ActionManager am = root.getActionManager();
				am.runActionByName(this.getParam("oncomplete"), root, results);
			} catch (Exception ex) {
				// Action errors are logged and not rethrown, so restoreOrientation always runs
				// afterwards.
				Logger.errorFormat("LaunchIntent", "Error running `oncomplete` action `%s`: %s.",
						this.getParam("oncomplete"), ex.getMessage());
			}
		}

		// restore orientation
		restoreOrientation();
	}

	private void restoreOrientation() {
		try {
			int currentOrientation = WireFragment.getCurrentActivity().getRequestedOrientation();
			// The orientation is set back only when it differs from what launch saved.
			if (this.orientation != currentOrientation) {
				WireFragment.getCurrentActivity().setRequestedOrientation(
						this.orientation);
			}
		} catch (Exception ex) {
			Logger.errorWithThrowable("LaunchIntent", ex, ex.getMessage());
		}
	}

	boolean hasParam(String paramName) {
		return this.extras.containsKey(paramName);
	}

	String handleResult(int resultCode, Intent data) {
		return null;
	}

	/**
	 * The orientation is saved outside the try. If looking up the current activity throws, the
	 * exception propagates before execute runs, and the finish callback is not called.
	 */
	public void launch(HashMap<String, String> extrasParam) {
		// save the current orientation
		saveOrientation();

		try {
			this.extras = extrasParam;
			this.execute();
		} catch (RuntimeException ex) {
			// Only runtime exceptions are caught and logged. The finish callback in finally runs
			// as soon as execute returns or fails, not when the launched activity delivers its
			// result.
			Logger.errorFormatWithThrowable("LaunchIntent", ex,
					"Encountered an error while launching the %s launch intent: %s.",
					this.getName(), ex.getMessage());
		} finally {
			this.runFinishCallback();
		}
	}

	private void runFinishCallback() {
		if (this.finishCallback != null) {
			this.finishCallback.run();
		}
	}

	/**
	 * Register all the plugin launch intents.
	 */
	public static void registerIntents() {
		// Each name maps to a single instance created here, and that instance is reused for every
		// launch under the name.
		ApplicationContext.getInstance().registerRequestHandler("imagepicker", new ImagePickerIntent());
		ApplicationContext.getInstance().registerRequestHandler("twitter", new TwitterIntent());
		ApplicationContext.getInstance().registerRequestHandler("imagecapture", new ImageCaptureIntent());
		ApplicationContext.getInstance().registerRequestHandler("videocapture", new VideoCaptureIntent());
		ApplicationContext.getInstance().registerRequestHandler("scanner", new ScannerIntent());
		ApplicationContext.getInstance().registerRequestHandler("generic", new GenericIntent());
	}

	public static void registerSubroutineIntent(String requestCode) {
		// This is registered as a result handler, not a request handler, and each call creates a
		// new instance.
		ApplicationContext.getInstance().registerResultHandler(requestCode,
				new SubRoutineIntent());
	}

	public void setFinishCallback(Runnable callback) {
		this.finishCallback = callback;
	}

	/*
	 * Put some arbitrary data into a datasource.
	 */
	void sendResultToDatasource(RootView root, String datasourceName, String jsonResults) throws Exception {
		// Throws when the datasource is missing or its provider is not a JsonDataSource. Callers
		// catch and log these exceptions.
		DataSource targetDatasource = root.getDataSourceByName(datasourceName);
		if (targetDatasource == null) {
			throw new Exception(String.format("Couldn't find datasource named `%s` to return data.", datasourceName));
		}

		if (!(targetDatasource.getProvider() instanceof JsonDataSource)) {
			throw new Exception("Error - launch intent datasources must have `providertype=\"json\"`.");
		}

		targetDatasource.setData(jsonResults);
	}

	/*
	 * Convert a list of URI objects into a JSON string of image urls.
	 */
	String uriListToJson(List<Uri> urls) throws Exception {
		String results = null;
		if (urls == null) {
			throw new Exception(
					"Null image lists can't be converted to JSON (this should never happen).");
		}

		// Example: two URIs give [{"url":"a"},{"url":"b"}], one gives {"url":"a"}, and an empty
		// list gives null.
		if (urls.size() > 1) {
			JSONArray jsonUrls = new JSONArray();

			for (Uri url : urls) {
				JSONObject jsonUrl = new JSONObject();
				jsonUrl.put("url", url.toString());
				jsonUrls.put(jsonUrl);
			}

			results = jsonUrls.toString();
		} else if (urls.size() == 1) {
			JSONObject jsonUrl = new JSONObject();
			jsonUrl.put("url", urls.get(0).toString());
			results = jsonUrl.toString();
		}

		return results;
	}

	/**
	 * Saves the orientation for the current activity
	 */
	private void saveOrientation() {
		this.orientation = WireFragment.getCurrentActivity().getRequestedOrientation();
	}
}
