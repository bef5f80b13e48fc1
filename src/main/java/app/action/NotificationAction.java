package app.action;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.obsavio.android.container.WireContainer;
import com.obsavio.android.core.PropertyManager;

import app.util2.Logger;

import java.util.Map;

/**
 * Posts a local notification with the `title` and `message` attributes, evaluated against the
 * container the action runs in.
 */
public class NotificationAction extends Action {

	private static final String CHANNEL_ID = "wire";

	public NotificationAction(ActionManager actionManager, Action parent, Map<String, String> attributes) {
		super(actionManager, parent, attributes);
	}

	@Override
	public void execute(WireContainer container) {
		try {
			String message = this.getProperty("message");
			if (message == null) {
				Logger.error("NotificationAction", "The 'message' attribute is required for the `notification` action.");
				return;
			}
			PropertyManager propertyManager = new PropertyManager();
			message = propertyManager.evaluate(message, container);
			String title = this.getProperty("title");
			if (title != null)
				title = propertyManager.evaluate(title, container);

			Context context = container.getContext();
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Wire", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
			builder.setSmallIcon(android.R.drawable.ic_dialog_info)
					.setContentTitle(title)
					.setContentText(message)
					.setAutoCancel(true);
			manager.notify(message.hashCode(), builder.build());
		} finally {
			this.complete(container);
		}
	}
}
