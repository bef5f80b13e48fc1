package com.brinetia.mobileclient.notifications;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.notifications.MessageNotifier;

public class DSIIntentService extends JobIntentService {

    MessageNotifier notification = null;

    public static void enqueue(Context context, Intent intent) {
        // JobIntentService requires the same job id for all work enqueued for one service class,
        // so 99 must stay the same on every call.
        JobIntentService.enqueueWork(context, DSIIntentService.class, 99, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        handleIntent(intent);
    }

    /**
     * Handles an intent passed on by the broadcast receiver. The extras are read but not used.
     *
     * @param intent the received intent
     */
    protected void handleIntent(Intent intent) {
        // The extras are read but nothing is done with them.
        intent.getExtras();
    }
}
