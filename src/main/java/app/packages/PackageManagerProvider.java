package app.packages;

import android.content.Context;

/**
 * Static class that returns a PackageManagerWrapper to the caller.
 */
public class PackageManagerProvider {
    /**
     * One shared instance holds the only wrapper.
     */
    private static PackageManagerProvider sharedInstance = new PackageManagerProvider();

    private PackageManagerWrapper helper = null;

    /**
     * Return the wrapper helper.
     */
    public static PackageManagerWrapper getHelper(Context context) {
        return sharedInstance.obtainHelper(context);
    }

    /**
     * Create the helper on first use, preferring the application context,
     * and return it.
     */
    final private synchronized PackageManagerWrapper obtainHelper(Context context) {

        // The first context passed in wins, and later contexts are ignored. The application
        // context is preferred so the wrapper does not keep a shorter-lived context alive.
        if (helper == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            helper = new PackageManagerWrapper(appContext);
        }

        return helper;
    }
}
