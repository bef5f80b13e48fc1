package gcm.internal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Registers the app for GCM push: a REGISTER request goes to the Google Play services package and
 * its REGISTRATION reply, taken in by a receiver and queued by {@link IntentHandler}, carries the
 * registration id or an error. Must not be called on the main thread.
 */
public class GcmRegistrar {

	static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String GMS_PACKAGE = "com.google.android.gms";
	static final String PERMISSION_SEND = "com.google.android.c2dm.permission.SEND";
	static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	static final String ERROR_MAIN_THREAD = "MAIN_THREAD";
	private static final long REPLY_TIMEOUT_SECONDS = 30;

	private static GcmRegistrar instance;

	final Context context;
	final BlockingQueue<Intent> registrationIntents = new LinkedBlockingQueue<Intent>();
	private final IntentHandler handler;

	public static synchronized GcmRegistrar getInstance(Context context) {
		if (instance == null) {
			instance = new GcmRegistrar(context);
		}
		return instance;
	}

	private GcmRegistrar(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
		HandlerThread thread = new HandlerThread("GcmRegistrar");
		thread.start();
		handler = new IntentHandler(this, thread.getLooper());
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				handler.sendMessage(handler.obtainMessage(0, intent));
			}
		};
		IntentFilter filter = new IntentFilter(ACTION_REGISTRATION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			this.context.registerReceiver(receiver, filter, PERMISSION_SEND, null,
					Context.RECEIVER_EXPORTED);
		} else {
			this.context.registerReceiver(receiver, filter, PERMISSION_SEND, null);
		}
	}

	/**
	 * Asks for a registration id for the given sender ids (the project numbers) and waits for the
	 * reply; throws IOException with the error the service gave, or SERVICE_NOT_AVAILABLE when no
	 * service answers.
	 */
	public String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException(ERROR_MAIN_THREAD);
		}
		if (senderIds == null || senderIds.length == 0 || senderIds[0] == null) {
			throw new IllegalArgumentException("No senderIds");
		}
		StringBuilder senders = new StringBuilder(senderIds[0]);
		for (int i = 1; i < senderIds.length; i++) {
			senders.append(',').append(senderIds[i]);
		}
		registrationIntents.clear();
		Intent request = new Intent(ACTION_REGISTER);
		request.setPackage(GMS_PACKAGE);
		request.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
				PendingIntent.FLAG_IMMUTABLE));
		request.putExtra("sender", senders.toString());
		ComponentName started;
		try {
			started = context.startService(request);
		} catch (RuntimeException e) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE, e);
		}
		if (started == null) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		Intent reply;
		try {
			reply = registrationIntents.poll(REPLY_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException(e.getMessage());
		}
		if (reply == null) {
			throw new IOException(ERROR_SERVICE_NOT_AVAILABLE);
		}
		String id = reply.getStringExtra("registration_id");
		if (id != null) {
			return id;
		}
		String error = reply.getStringExtra("error");
		throw new IOException(error != null ? error : ERROR_SERVICE_NOT_AVAILABLE);
	}

	/**
	 * Intents other than registration replies are passed on to the app unless there is nothing to
	 * pass on: one without an action is consumed here.
	 */
	boolean handleIntent(Intent intent) {
		return intent.getAction() == null;
	}
}
