/*
 * Builds and posts one message notification for the app. The constructor registers the channel
 * where needed, styles a reusable builder and prepares the intent that opens EntryActivity. show
 * posts under a fixed id, so each call replaces the last notification, and cancel removes it.
 */
package app.notifications;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brinetia.mobileclient.R;
import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.screens.EntryActivity;

public class MessageNotifier
{
	Context context;
	NotificationCompat.Builder builder=null;
	int notificationId=111;
	NotificationManager notificationManager=null;
	Intent baseIntent=null;
	Intent launchIntent=null;

	@SuppressLint("WrongConstant")
	public MessageNotifier(Context context, String messageId)
	{
		this.context = context;

		// NotificationChannel exists only from API 26, and on those versions a notification needs
		// a registered channel, so the channel is created before any show.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			createChannel();
		}

		// This channel id must equal the one createChannel registers.
		builder = new NotificationCompat.Builder(context, "COM.BRINETIA.MOBILECLIENT");
		applyBuilderStyle();

		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		launchIntent = new Intent(context,EntryActivity.class);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extras flag a launch from a notification and carry the message id given to the
		// constructor.
		launchIntent.putExtra("LAUNCH_FROM_NOTIFICATION",true);
		launchIntent.putExtra("NOTIF_ID",messageId);
	}

	private void createChannel(){
		CharSequence name = "acme.notifications";
		String description = "Notifications for Acme Mobile Client";
		int importance = NotificationManager.IMPORTANCE_DEFAULT;
		NotificationChannel channel = new NotificationChannel("COM.BRINETIA.MOBILECLIENT", name, importance);
		channel.setDescription(description);
		channel.setShowBadge(true);
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
	}

	@SuppressWarnings("deprecation")
	private void applyBuilderStyle()
	{
		if(builder==null)
			return;

		builder.setColor(context.getResources().getColor(android.R.color.white,context.getTheme()));
		builder.setSmallIcon(R.drawable.dsilogo_notification);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.dsilogo));
	}

	public void cancel()
	{
		notificationManager.cancel(notificationId);
	}

	public void show(String notificationTitle, String notificationMsg)
	{
		NotificationCompat.BigTextStyle bigStyle=new NotificationCompat.BigTextStyle();
		// With more than one unread message the title becomes a count, e.g. 3 gives "3 New
		// Messages ", and the content text is left as the builder last had it.
		if(AppMain.getUnreadMessageCount()>1)
			builder.setContentTitle(AppMain.getUnreadMessageCount()+ " New Messages ");
		else
		{
			builder.setContentTitle(notificationTitle);
			builder.setContentText(notificationMsg);
		}
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
		// extras; recent Android versions require a mutability flag such as FLAG_IMMUTABLE.
		PendingIntent pendingIntent= PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(pendingIntent);
		builder.setStyle(bigStyle);
		// The badge number follows the same unread count.
		builder.setNumber(AppMain.getUnreadMessageCount());
		Notification msg_notification=builder.build();
		notificationManager.notify(notificationId, msg_notification);
	}
}
