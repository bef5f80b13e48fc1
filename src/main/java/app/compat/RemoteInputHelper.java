/*
 * Builds a same-length array of platform RemoteInput objects by passing each element through
 * toRemoteInput, and returns null for a null array.
 */
package app.compat;

import android.app.RemoteInput;

public final class RemoteInputHelper {

    final static RemoteInput toRemoteInput(RemoteInputHelper remoteInput) {
        throw null;
    }

    final static RemoteInput[] toRemoteInputs(RemoteInputHelper[] remoteInputs) {
        // A null array gives null rather than an empty array.
        if (remoteInputs == null) {
            return null;
        }
        RemoteInput[] platformInputs = new RemoteInput[remoteInputs.length];
        for (int i = 0; i < remoteInputs.length; i++) {
            platformInputs[i] = toRemoteInput(remoteInputs[i]);
        }
        return platformInputs;
    }
}
