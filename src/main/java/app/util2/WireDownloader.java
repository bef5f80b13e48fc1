package app.util2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import app.core.ApplicationContext;
import app.web.HttpConnection;
import app.wire.WireFragment;

import com.obsavio.android.container.ProgressContainer;
import com.obsavio.android.container.RootView;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads wires from the content server, and unzips the wire contents
 * to the local file system.
 */
public class WireDownloader {
    // instance
    private Handler handler;
    /**
     * Outer handler. It receives code 1 with the Exception on any failure, and code 2 after a
     * credentialed package is unzipped. The RootView constructor leaves it null, and then failures
     * are only logged.
     */
    private RootView container;
    private ProgressContainer listener;

    // state
    private String account, credentialsJson, credentialType, zipPath, appToken;
    /**
     * Set by startUpdateCheck or postContent. Every unzip reads zipPath and unzipDir when its
     * download reports back, so a later call on the same instance changes the target of a pending
     * unzip.
     */
    private String unzipDir, version, buildType;

    /**
     * Once true, finishListener skips the listener's completion actions.
     */
    private boolean notified = false;
    private CountDownLatch latch = null;


    /**
     * Constructor.
     *
     * @param handler the handler.
     */
    public WireDownloader(final Handler handler) {
        // Leaves container unset; call setContainer before any check that may show the updating
        // dialog.
        setHandler(handler);
    }

    /**
     * Completes the listener after a finished unzip, or when a check response is not a properties
     * document.
     */
    private void finishListener() {
        if (listener != null && !notified) {
            listener.runCompleteActions();
        }
    }

    /**
     * Cleans up after a finished unzip.
     *
     * @param file the file to remove.
     */
    private void cleanup(final File file) {
        if (file != null) {
            file.delete();
        }

        // appToken must be set before an unzip finishes, since equals is called on it. Only a
        // container showing the same app token is refreshed.
        if (container != null && appToken.equals(container.getAppToken())) {
            container.refresh(null);
        }

        finishListener();
    }

    /**
     * Delivers an error message to this instance's handler and logs it.
     *
     * @param e the error message to deliver.
     */
    private void reportError(final Exception e) {
        // Code 1 carries the Exception as obj. A null e is still delivered but not logged.
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, 1, e));
        }

        if (e != null) {
            Logger.errorFormatWithThrowable("WireDownloader", e, "Error downloading wire: %s.", e.getMessage());
        }
    }

    /**
     * Message code 0 from the transfers triggers no action.
     */
    private void onDone() {}

    /**
     * Unzips the ".zip" package in this wire.
     *
     * @param packageId the package ID to unzip.
     */
    private void unzipPackage(final String packageId) {
        // new Handler() binds to the calling thread's Looper. This and the other handlers must
        // therefore be created on a thread that has one, and their messages arrive on that thread.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // UnzipTask sends 0 with a File, which cleanup deletes, or 1 on failure.
                    case 0: {
                        final File file = (File) msg.obj;
                        cleanup(file);

                        break;
                    }
                    case 1: {
                        // packageId only names the package in the error.
                        reportError(new Exception(String.format("Unzipping the zip file (%s) failed for some reason.", packageId)));

                        break;
                    }
                }
            }
        };

        // Unlike unzipAndNotify, success here sends nothing to the outer handler; only the
        // container refresh and listener completion follow.
        File file = new File(this.zipPath);
        new UnzipTask(handler).start(file, this.unzipDir);
    }

    /**
     * Posts the specified content.
     *
     * @param url the URL.
     * @param buf the request body.
     * @param pathToZip the path-to-zip.
     * @param listener the listener.
     */
    private void postForPackage(final String url, final String buf, final String pathToZip, final ProgressContainer listener) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        onDone();

                        break;
                    }
                    case 1: {
                        final Exception e = (Exception) msg.obj;
                        reportError(e);

                        break;
                    }
                    case 2: {
                        final String packageId = (String) msg.obj;
                        // This credentialed path unzips and then notifies the outer handler with
                        // code 2.
                        unzipAndNotify(packageId);

                        break;
                    }
                }
            }
        };

        new HttpConnection(handler).postStreamToFile(contentUrl(url), 0, buf, pathToZip, listener);
    }

    /**
     * Gets the package at the given URL.
     *
     * @param url the URL.
     * @param pathToZip path-to-zip.
     * @param listener progress listener.
     */
    private void getPackage(final String url, final String pathToZip, final ProgressContainer listener) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        onDone();

                        break;
                    }
                    case 1: {
                        final Exception e = (Exception) msg.obj;
                        Logger.errorFormatWithThrowable("WireDownloader", e, "Error downloading wire: %s", e.getMessage());
                        reportError(e);

                        break;
                    }
                    case 2: {
                        final String packageId = (String) msg.obj;
                        unzipPackage(packageId);

                        break;
                    }
                }
            }
        };

        // Without a listener the download runs with no progress reporting.
        if (listener == null) {
            new HttpConnection(handler).getToFile(contentUrl(url), 0, pathToZip);
        } else {
            new HttpConnection(handler).getToFileWithProgress(contentUrl(url), 0, pathToZip, listener);
        }
    }

    /**
     * Handles an update check result: downloads the package, or asks the
     * user first for release builds.
     *
     * @param properties properties.
     * @param buildType build type.
     */
    private void showUpdatePrompt(Properties properties, String buildType) {
        if (properties == null) {
            return;
        }

        String url;

        // Three outcomes. With both credentials, POST to the v2 release package for this version.
        // For release or production builds, ask the user first. Otherwise fetch the dev package at
        // once. Needs container set; a null buildType counts as dev.
        if (account != null && credentialType != null) {
            /*  Build the credentials body. */
            String buf = String.format("{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }", credentialType, account);
            container.showUpdatingDialog();
            url = String.format("https://content.appserver.example/api/v2/buildservice/package/release/%s/%s", appToken, version);

            postForPackage(url, buf, zipPath, listener);
        } else if ("release".equals(buildType) || "production".equals(buildType)) {
            /*  Show an alert. */
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(WireFragment.activity);

            // Labels and message come from the server's properties; a missing key gives null.
            alertBuilder.setPositiveButton(properties.getProperty("alertNewVersionOkButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*  Ok */
                    dialog.cancel();
                    // The container is read when OK is tapped, not when the dialog is built.
                    getContainer().showUpdatingDialog();
                    fetchReleaseBuild();
                }
            });

            // Skip only dismisses. No download starts and the listener's completion actions don't
            // run.
            alertBuilder.setNegativeButton(properties.getProperty("alertNewVersionSkipButton"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    /*  Cancel */
                    dialog.cancel();
                }
            });

            alertBuilder.setMessage(properties.getProperty("alertNewVersionTitle"));

            // display dialog box
            AlertDialog dialog = alertBuilder.create();

            dialog.show();
        } else {
            /*  Not a release build: fetch, no questions asked. */
            container.showUpdatingDialog();
            url = String.format("https://content.appserver.example/api/v3/buildservice/package/android/dev/%s/%s", appToken, version);
            getPackage(url, zipPath, listener);
        }

    }

    /**
     * Unzips and sends notification.
     *
     * @param packageId the package ID.
     */
    private void unzipAndNotify(final String packageId) {
        // On success the zip is deleted and the container refresh requested before code 2 goes to
        // the outer handler.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        /*  All done; we can clean up. */
                        final File file = (File) msg.obj;
                        cleanup(file);

                        if (WireDownloader.this.handler != null) {
                            WireDownloader.this.handler.sendMessage(Message.obtain(WireDownloader.this.handler, 2));
                        }

                        break;
                    }
                    case 1: {
                        final Exception t = (Exception) msg.obj;
                        reportError(t);

                        break;
                    }
                }
            }
        };

        File file = new File(this.zipPath);
        new UnzipTask(handler).start(file, this.unzipDir);
    }

    /**
     * Fetches the release build.
     */
    private void fetchReleaseBuild() {
        // Reached only from the release prompt's OK button; uses the v3 release endpoint with the
        // stored version.
        String url = String.format("https://content.appserver.example/api/v3/buildservice/package/android/release/%s/%s", appToken, version);
        getPackage(url, zipPath, listener);
    }

    /**
     * Checks the app version.
     *
     * @param url the URL.
     */
    private void checkAppVersion(final String url) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        onDone();
                        break;
                    }
                    case 1: {
                        Exception t = (Exception) msg.obj;
                        Logger.errorFormatWithThrowable("WireDownloader", t, "Error checking for updates: %s.", t.getMessage());
                        reportError(t);
                        break;
                    }
                    case 2: {
                        /*  Fetch the properties. */
                        InputStream is = (InputStream) msg.obj;

                        // Any failure to read the body as a properties XML document counts as no
                        // update, not an error, and completes the listener.
                        try {
                            Properties p = new Properties();

                            p.loadFromXML(is);

                            showUpdatePrompt(p, buildType);
                        } catch (Exception e) {
                            Logger.info("WireDownloader", "No Update...");

                            finishListener();
                        }
                    }
                }
            }
        };

        new HttpConnection(handler).getStream(contentUrl(url), 0);
    }

    /**
     * Checks the product version.
     *
     * @param url the URL to check.
     */
    private void checkProductVersion(final String url) {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        onDone();

                        break;
                    }
                    case 1: {
                        final Exception e = (Exception) msg.obj;
                        Logger.errorFormatWithThrowable("WireDownloader", e, "Error checking product for update: %s.", e.getMessage());
                        reportError(e);

                        break;
                    }
                    case 2: {
                        final InputStream is = (InputStream) msg.obj;
                        Properties p = new Properties();

                        // As in checkAppVersion, an unreadable response means no update.
                        try {
                            p.loadFromXML(is);

                            showUpdatePrompt(p, buildType);
                        } catch (Exception e) {
                            Logger.info("WireDownloader", "No update.");
                            finishListener();
                        }
                    }
                }
            }

        };

        // The credentials JSON is sent as the body under a form-urlencoded content type, and the
        // XML reply is parsed above.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        headers.put("Accept", "text/xml");

        new HttpConnection(handler).post(contentUrl(url), 0, this.credentialsJson, headers);
    }

    /* Getters */

    /**
     * Returns the root view container.
     *
     * @return the container.
     */
    RootView getContainer() {
        return this.container;
    }

    /**
     * Posts the content.
     *
     * @param appToken app token.
     * @param credentialsJson credentials in JSON.
     * @param listener progress listener.
     */
    public void postContent(final String appToken, final String credentialsJson,
                            final ProgressContainer listener) {
        // Example: cache dir /c and token abc give zipPath /c/abc.zip and unzipDir /c/abc.
        // cleanup compares this.appToken with the container's token once the package is unzipped.
        this.appToken = appToken;
        File tempDir = FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir();

        this.zipPath = String.format("%s/%s.zip", tempDir.getAbsolutePath(), appToken);
        this.unzipDir = String.format("%s/%s", tempDir.getAbsolutePath(), appToken);

        if (ApplicationContext.getInstance().isNetworkAvailable()) {
            String url = String.format("https://content.appserver.example/api/v2/buildservice/package/release/%s", appToken);
            // Logs a fixed placeholder instead of the body, which carries the account.
            Logger.warnFormat("WireDownloader", "postContent=%s", "[redacted]");

            this.postForPackage(url, credentialsJson, zipPath, listener);
        } else {
            // Offline: only logged. Neither the handler nor the listener hears of it.
            Logger.info("WireDownloader", "No network connection.");
        }
    }

    /**
     * Checks for an update.
     *
     * @param appToken the app token seeking an update.
     * @param listener the listener.
     * @param buildVersion the build version.
     * @param buildType the build type.
     */
    public void checkUpdate(final String appToken, final ProgressContainer listener,
                            final String buildVersion, final String buildType) {
        startUpdateCheck(appToken, listener, buildVersion, buildType, null, null);
    }

    /**
     * Starts checking for an update.
     *
     * @param theAppToken the app token.
     * @param theListener the listener.
     * @param buildVersion the build version.
     * @param theBuildType the build type.
     * @param account the account.
     * @param credentialType the credential type.
     */
    public void startUpdateCheck(final String theAppToken, final ProgressContainer theListener,
                                 final String buildVersion, final String theBuildType,
                                 final String account, final String credentialType) {
        /*  Checks for an app update. */
        if (theAppToken != null) {
            // The trimmed token is used in paths, URLs and the container match in cleanup.
            this.appToken = theAppToken.trim();

            File tempDir = FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir();

            this.zipPath = String.format("%s/%s.zip", tempDir.getAbsolutePath(), this.appToken);
            this.unzipDir = String.format("%s/%s", FileUtils.getInstance().getStorage().getDownloadDir().getCacheDir().getAbsolutePath(), this.appToken);

            // All state is stored before the adhoc check, so a refused check still replaces the
            // previous call's fields.
            this.version = buildVersion;
            this.listener = theListener;
            this.account = account;
            this.credentialType = credentialType;
            this.buildType = theBuildType;

            // Case-insensitive; a null buildType passes.
            if ("adhoc".equalsIgnoreCase(buildType)) {
                Logger.warn("WireDownloader", "Refusing to check updates for an adhoc-mode app.");

                return;
            }

            // Both account and credentialType are needed; with either missing, the anonymous
            // endpoints are used.
            if (account != null && credentialType != null) {
                /*  Build the credentials body. */
                this.credentialsJson = String.format("{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }", credentialType, account);
            }

            if (ApplicationContext.getInstance().isNetworkAvailable()) {
                if (buildVersion != null) {
                    /*  Known build version: ask the server whether there is an update.
                     */
                    String url =
                            String.format("https://content.appserver.example/api/v3/buildservice/check/android/%s/%s/%s", buildType == null ? "dev" : buildType, this.appToken, buildVersion);

                    // Credentialed checks POST the credentials; anonymous ones GET. A null
                    // buildType goes into the URL as dev, but showUpdatePrompt still gets null.
                    if (account != null && credentialType != null) {
                        this.checkProductVersion(url);
                    } else {
                        this.checkAppVersion(url);
                    }
                } else {
                    /*  No build version: download the package directly.
                     */
                    if (account != null && credentialType != null) {
                        this.postContent(this.appToken, this.credentialsJson, this.listener);
                    } else {
                        String packageUrl;

                        // Only production selects the release endpoint here; release and null use
                        // dev.
                        if (buildType != null && buildType.equals("production")) {
                            packageUrl = "https://content.appserver.example/api/v3/buildservice/package/android/release/%s";
                        } else {
                            packageUrl = "https://content.appserver.example/api/v3/buildservice/package/android/dev/%s";
                        }

                        packageUrl = String.format(packageUrl, this.appToken);
                        this.getPackage(packageUrl, this.zipPath, this.listener);
                    }
                }
            } else {
                Logger.info("WireDownloader", "No network connection.");
            }
        } else {
            // Nothing is stored and no message is sent.
            Logger.warn("WireDownloader", "Can't check for updates - no app token.");
        }
    }

    /**
     * The content server's address for a request: the app property "contentserver" (its
     * rwconfig setting or a wire's `app:contentserver`; scheme, host and port, e.g.
     * http://127.0.0.1:9100) stands in for the scheme and host that the given address names;
     * without it the address stays as it is.
     */
    private static String contentUrl(String url) {
        String server = ApplicationContext.getInstance().getProperty("contentserver");
        return server == null || server.isEmpty() ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    /**
     * Sets the container.
     *
     * @param c the container.
     */
    public void setContainer(RootView c) {
        this.container = c;
    }

    /**
     * Sets the handler.
     *
     * @param handler the handler.
     */
    void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Leaves handler null, so failures are only logged.
     */
    public WireDownloader(final RootView container) {
        this.setContainer(container);
    }
}
