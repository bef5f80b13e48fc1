// Stand-in for the Parse Android SDK (com.parse.Parse). The served SDK (parse-android 1.17.3) has no
// initialize(Context, String, String) and needs the old support library, which Maven Central does
// not serve. This keeps the application id, client key and context the app was set up with; it
// registers nothing with a Parse server.
package com.parse;

import android.content.Context;

public class Parse {
    private static Context applicationContext;
    private static String applicationId;
    private static String clientKey;

    public static void initialize(Context context, String applicationId, String clientKey) {
        if (context == null || applicationId == null || clientKey == null) {
            throw new IllegalArgumentException("Parse needs a context, an application id and a client key");
        }
        Parse.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Parse.applicationId = applicationId;
        Parse.clientKey = clientKey;
    }

    static Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("You must call Parse.initialize() before using the Parse library.");
        }
        return applicationContext;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    static String getClientKey() {
        return clientKey;
    }
}
