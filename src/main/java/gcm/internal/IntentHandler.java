package gcm.internal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Handler that processes Intents for {@link GcmRegistrar}.
 *
 */
final class IntentHandler extends Handler {

	/** The owning {@link GcmRegistrar}. */
	private final GcmRegistrar owner;

	/**
	 * Constructs a new instance of the {@link IntentHandler}.
	 *
	 * @param looper
	 *          the {@link Looper} associated with the handler thread.
	 */
	IntentHandler(GcmRegistrar owner, Looper looper) {
		super(looper);
		this.owner = owner;
	}

	@Override
	public final void handleMessage(Message msg) {
		Intent intent;
		// Messages without an Intent payload are logged and ignored.
		if (msg == null || !(msg.obj instanceof Intent)) {
			Log.w("GCM", "Dropping invalid message");
			return;
		}

		intent = (Intent) msg.obj;
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			// Registration intents are queued instead of broadcast.
			owner.registrationIntents.add(intent);
		} else {
			// The owner handles the intent first. A true result means it was consumed and nothing
			// is broadcast.
			if (owner.handleIntent(intent)) {
				return;
			}
			// Otherwise the intent is rebroadcast, limited to this app's own package.
			intent.setPackage(owner.context.getPackageName());
			owner.context.sendBroadcast(intent);
		}
	}
}
