package com.brinetia.mobileclient.screens;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brinetia.mobileclient.appmain.AppMain;

import server.SignedIn;

/** Starts the app the way the launcher does, up to the point where its session and services exist. */
public final class MediaAppStart {
    private MediaAppStart() {
    }

    public static void start() {
        try {
            SignedIn.startApp();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The platform server stand-in on a copy of its data, with the app's server setting pointed at it. */
    public static server.PlatformServer startServer() throws java.io.IOException {
        server.PlatformServer server = new server.PlatformServer(0, SignedIn.dataCopy());
        server.start();
        AppMain.controller.deviceHandler.setHostIp("127.0.0.1");
        AppMain.controller.deviceHandler.setHostPort(String.valueOf(server.getPort()));
        AppMain.controller.deviceHandler.save();
        return server;
    }

    /** Signs in as the stand-in's user alice on a worker thread, as the sign-in screens do. */
    public static void signIn() {
        Object[] result = new Object[1];
        new Thread(() -> result[0] = AppMain.controller.performLogon("alice", "secret1", null, new StringBuilder())).start();
        waitFor(() -> result[0] != null);
        if (!"LOGON_SUCCEEDED".equals(String.valueOf(result[0]))) {
            throw new AssertionError("sign-in: " + result[0]);
        }
    }

    /** What a dialog or fetcher posted to the waiting flow step (ClientAppScreenImpl.waitForResult), waiting at most 5 s. */
    public static Object postedResult() throws Exception {
        java.util.concurrent.FutureTask<Object> wait = new java.util.concurrent.FutureTask<>(ClientAppScreenImpl::waitForResult);
        Thread waiter = new Thread(wait);
        waiter.setDaemon(true);
        waiter.start();
        return wait.get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Idles the main looper until the condition holds (at most 10 s). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        long giveUp = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > giveUp) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
