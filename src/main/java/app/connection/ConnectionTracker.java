/*
 * Wraps Android service binding behind one lazily created shared instance. bind forwards to
 * bindChecked, which looks up the intent's explicit target package with PackageUtils and calls
 * Context.bindService only when that package is not stopped. unbind passes straight to
 * Context.unbindService with no check.
 */
package app.connection;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

import app.packages.PackageUtils;

import java.util.Collections;
import java.util.List;

/**
 * Safely manage connections.
 */
public class ConnectionTracker {
    private static final Object instanceLock = new Object();
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built object; the
     * second null test inside the lock stops two racing threads from each creating one.
     */
    private static volatile ConnectionTracker instance;
    private final List<String> emptyList;
    private final List<String> bindingList;
    private final List<String> stoppedList;
    private final List<String> trackedList;

    private ConnectionTracker() {
        List<String> empty = Collections.EMPTY_LIST;
        this.emptyList = empty;
        this.bindingList = empty;
        this.stoppedList = empty;
        this.trackedList = empty;
    }

    public static ConnectionTracker getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ConnectionTracker();
                }
            }
        }
        return instance;
    }

    public boolean bind(Context context, Intent intent, ServiceConnection connection, int flags) {
        return this.bindChecked(context, context.getClass().getName(), intent, connection, flags);
    }

    @SuppressLint(value = {"UntrackedBindService"})
    public void unbind(Context context, ServiceConnection connection) {
        context.unbindService(connection);
    }

    // Refuses to bind when the target component's package is stopped.
    public final boolean bindChecked(Context context, String callerName, Intent intent, ServiceConnection connection, int flags) {
        // Binding goes ahead when the intent has no explicit component, as with an implicit
        // intent, or when its package is not stopped. The null test comes first, so getPackageName
        // is never called on a null component.
        if (!(intent.getComponent() == null || !PackageUtils.isPackageStopped(context, intent.getComponent().getPackageName()))) {
            Log.w(("ConnectionTracker"), ("Attempted to bind to a service in a STOPPED package."));
            return false;
        }
        return context.bindService(intent, connection, flags);
    }
}
