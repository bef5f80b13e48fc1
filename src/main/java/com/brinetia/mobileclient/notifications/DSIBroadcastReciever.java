/*
 * Hands each received broadcast to DSIIntentService and then updates the message badge. The intent
 * is pointed at DSIIntentService and queued through its enqueue method, and an ordered broadcast
 * is given an OK result. A "badge" extra, if present, is read into Session.badgeCount. Errors
 * while reading that count or refreshing the badge are logged and ignored.
 */
package com.brinetia.mobileclient.notifications;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.brinetia.mobileclient.appmain.AppMain;
import com.brinetia.mobileclient.appmain.AppMainScreen;
import com.brinetia.mobileclient.appmain.MCActivity;

import util.ServiceRegistry;

import session.Session;

public class DSIBroadcastReciever extends WakefulBroadcastReceiver {

    private void refreshBadge()
    {
        // Only an AppMainScreen is refreshed; any other screen, or none, skips the refresh.
        MCActivity activity = AppMain.currentActivity;
        if (activity instanceof AppMainScreen) {
            ((AppMainScreen) activity).updateMessageBadge();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), DSIIntentService.class.getName());
        // setComponent changes the received intent itself and returns it.
        DSIIntentService.enqueue(context, (intent.setComponent(comp)));

        if (isOrderedBroadcast()) {
            setResultCode (Activity.RESULT_OK);
        }

        try {
            BaseBundle extras = intent.getExtras();
            if (extras != null) {
                // A missing or non-numeric "badge" extra makes parseInt throw, so the catch below
                // runs and the old count stays.
                Session.badgeCount = Integer.parseInt(extras.getString("badge"));
                refreshBadge();
            }
        }
        catch (Exception e) {
            //--log and otherwise ignore any errors...
            ServiceRegistry.logger.logError(1, "Unable to update Notification Icon badge", e);
        }
    }

}
