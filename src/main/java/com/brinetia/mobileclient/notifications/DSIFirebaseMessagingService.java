/*
 * Handles each Firebase Cloud Messaging message. Every message first raises the unread count by
 * one. A message with data then has its "badge" entry parsed into Session.badgeCount, and the
 * current AppMainScreen is asked to redraw its badge on the UI thread. Last, a notification is
 * shown from the "notifId", "title" and "text" entries. Any failure after the unread count is
 * raised is logged and ignored.
 */
package com.brinetia.mobileclient.notifications;

import android.app.Activity;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.notifications.MessageNotifier;

import util.ServiceRegistry;

import session.Session;

import java.util.Map;

/**
 * Receives Firebase Cloud Messaging messages, updates the notification badge and shows a notification.
 *
 */

public class DSIFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Replaced on each data message, so it holds only the latest notifier.
     */
    private MessageNotifier notification = null;

    private void refreshBadgeOnUi()
    {
        final Activity activity = AppMain.currentActivity;
        if (activity instanceof AppMainScreen) {
            // The badge view has to be changed on the UI thread, so the update is posted there
            // through the activity captured above.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((AppMainScreen) activity).updateMessageBadge();
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The unread message count is bumped for every message, including ones that carry no data.
        AppMain.setUnreadMessageCount(
                AppMain.getUnreadMessageCount() + 1
        );

        try {
            if (remoteMessage.getData().size() > 0) {
                Map<String, String> pdata = remoteMessage.getData();
                // If "badge" is missing or not a number, this throws, so neither the badge refresh
                // nor the notification happens.
                Session.badgeCount = Integer.parseInt(pdata.get("badge"));
                refreshBadgeOnUi();

                notification = new MessageNotifier(this, pdata.get("notifId"));
                notification.show(pdata.get("title"), pdata.get("text"));
            }
        }
        catch (Exception e) {
            //--log and otherwise ignore any errors...
            ServiceRegistry.logger.logError(1, "Unable to update Notification Icon badge", e);
        }
    }

}
