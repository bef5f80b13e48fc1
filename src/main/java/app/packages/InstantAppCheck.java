package app.packages;

import android.content.Context;

import platform.VersionChecks;

/**
 * A convenience class for determining if the current app is running as an
 * Instant App.
 */
public class InstantAppCheck {

    private static Context appContext;
    private static Boolean cachedInstantFlag;

    /**
     * Detects whether or not the current application is running as an
     * Instant App. The result is cached per application context.
     *
     * @param   context the provided {@link Context} for detection
     * @return  True if the application is running as an Instant App,
     *          false otherwise
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The cache is reused only for the same application context instance; any other context
        // triggers a fresh check.
        if (appContext==null || cachedInstantFlag==null || appContext!=applicationContext) {
            cachedInstantFlag = null;
            // If the check throws anything else, the flag stays null and appContext is not
            // updated, so the next call retries.
            if (VersionChecks.isAtLeastOreo()) {
                // For Oreo and on we can invoke a method on the PackageManager to check Instant status.
                cachedInstantFlag = applicationContext.getPackageManager().isInstantApp();
            } else {
                // For Pre-Oreo we can only check if another class is on the ClassLoader
                try {
                    // Before Oreo, the presence of this runtime class on the class loader is taken
                    // as the instant-app signal.
                    context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedInstantFlag = Boolean.TRUE;
                } catch(ClassNotFoundException e) {
                    cachedInstantFlag = Boolean.FALSE;
                }
            }
            appContext = applicationContext;
        }
        return cachedInstantFlag;
    }
}
