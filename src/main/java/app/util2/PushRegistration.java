/*
 * Registers the device for push with Parse when the pushEnabled property equals "parse" ignoring
 * case, and otherwise with GCM on an AsyncTask. The GCM path reuses a token stored in preferences
 * under the session's app token and registers only when none is stored. A new token is saved
 * before being passed to onTokenReceived.
 */
package app.util2;

import android.os.AsyncTask;

import app.core.ApplicationContext;
import app.datasource.DataSource;
import app.nodes.PreferencesStore;
import app.wire.WireFragment;
import com.parse.Parse;
import com.obsavio.android.container.RootView;
import gcm.internal.GcmRegistrar;

import java.io.IOException;
import java.util.ArrayList;

public class PushRegistration {
	private final RootView appSession;
	/**
	 * Shared by all instances and created lazily by the first GCM registration that needs it.
	 */
	private static GcmRegistrar gcmRegistrar;
	ArrayList<DataSource> pendingItems = new ArrayList<DataSource>();
	private final String pendingToken = null;
	public PushRegistration(RootView appSession) {
		this.appSession = appSession;
	}

	private void registerGcm() {
		new AsyncTask() {
			@Override
			protected String doInBackground(final Object... params) {
				String token;
				try {
					// Check if there is a token stored in app preferences already.
					token = readStoredToken();
					// An empty stored token counts as missing.
					if (token == null || token.equals("")) {
						if (gcmRegistrar == null)
							gcmRegistrar = GcmRegistrar.getInstance(WireFragment.getCurrentActivity().getApplicationContext());
						token = gcmRegistrar.register(
								ApplicationContext.getInstance().getProperties().getProperty("gcmprojectnumber")
								);

						// save the token to application preferences
						PreferencesStore.putValue(appSession.getAppToken(),
								"pushtoken", token);
					}
					// Runs on the AsyncTask worker thread for stored and new tokens alike; an
					// IOException skips it and stores nothing.
					onTokenReceived(token);
				} catch (IOException ex) {
					Logger.error("PushRegistration", "Push registration error.");
				}
				return "";
			}
		}.execute(null, null, null);
	}

	private void registerParse() {
		String appid = ApplicationContext.getInstance().getProperties().getProperty("parseappid");
		String clientid = ApplicationContext.getInstance().getProperties().getProperty("parseclientid");
		// Both ids are required; otherwise Parse is not initialized and nothing is logged.
		if (appid==null || clientid==null) //no app id, no parse push
			return;

		Parse.initialize(ApplicationContext.getContext(), appid, clientid);
	}

	String readStoredToken() {
		return PreferencesStore.getValue(appSession.getAppToken(), "pushtoken");
	}

	public void register(String appToken) {
		try {
			// Exceptions raised while choosing or starting registration are logged here; the GCM
			// work runs later on its own thread, so its failures never reach this catch.
			if (ApplicationContext.getInstance().getProperties().getProperty("pushEnabled").equalsIgnoreCase("parse")) {
				registerParse();
			} else {
				registerGcm();
			}
		} catch (Exception ex) {
			Logger.errorFormatWithThrowable("PushRegistration", ex,
					"Error registering push message with Google: %s.", 
					ex.getMessage());
		}
	}

	/**
	 * Called with the push token once it is available. Does nothing by default.
	 * @param token
	 */
	void onTokenReceived(String token) {
	}
}
