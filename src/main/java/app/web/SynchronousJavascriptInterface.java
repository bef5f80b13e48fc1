/*
 * Runs JavaScript in a WebView and hands the results back to background threads as strings.
 * Construction suspends the application context, loads a functions page and registers this object
 * as a JavaScript bridge. On the first page finish, the context resumes and the given root view
 * processes its owner node. evaluate picks a timeout, and evaluateJs passes the script to the
 * WebView through an AsyncResult, then blocks on a latch until the value callback fires or the
 * time runs out. setValue and callError are the methods that page scripts call through the bridge.
 */
package app.web;

import android.annotation.SuppressLint;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.nodes.LayoutException;
import app.nodes.WireException;
import app.nodes.AsyncResult;

import app.util2.Logger;

import app.cache.StorageLocation;

import app.core.ApplicationContext;
import app.core.JavaScriptContext;
import app.drawing.FileStore;
import app.wire.WireFragment;
import app.values.ValueParser;

@SuppressLint("SetJavaScriptEnabled")
public class SynchronousJavascriptInterface {
    private final WebView webView;
    /**
     * Page scripts reach this object as a global under this name.
     */
    private final String jsInterfaceName = "ObsaVio";

    private String result;

    private CountDownLatch latch = null;

    private boolean evaluating = false;

    /**
     * Guards onPageFinished so that resume and processNode run only on the first finish; later
     * finishes are skipped.
     */
    private boolean pageLoaded = false;

    public SynchronousJavascriptInterface(final WireNode owner, final RootView result) {
        Logger.errorFormat("SynchronousJavascriptInterface", "NEW SJI: %d %s", hashCode(), result);
        webView = ApplicationContext.getInstance().getSessionStore().createWebView();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                Logger.error("SynchronousJavascriptInterface", "!!! PAGE FINISHED");
                try {
                    if (!pageLoaded) {
                        // Resumes the context suspended near the end of the constructor.
                        // pageLoaded is set before processNode, so a processNode failure is not
                        // retried on a later finish.
                        ApplicationContext.getInstance().resume();

                        pageLoaded = true;

                        // A WireException from processing is shown in the current WireFragment
                        // instead of escaping the WebView callback.
                        result.processNode(owner);
                    }
                } catch (WireException e) {
                    ((WireFragment)WireFragment.getCurrentFragment()).showWireError(e);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Logger.errorFormat("SynchronousJavascriptInterface", "Error loading %s(code %d): %s", failingUrl, errorCode, description);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView m, int i) {
                Logger.errorFormat("SynchronousJavascriptInterface", "Progress Message %d", i);
            }
        });

        // The context stays suspended until the page first finishes, and while it is suspended
        // evaluate uses the 60-second timeout.
        ApplicationContext.getInstance().suspend();

        Logger.error("SynchronousJavascriptInterface", "BUILDING!");

        // Any double slash in the resolved path collapses to one; for example
        // "dir//functions.html" becomes "dir/functions.html".
        String functionsFile = FileStore.getFullPath(AppMain.controller, JavaScriptContext.getFunctionsFile(), StorageLocation.REPOSITORY).replace("//", "/");

        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes the @JavascriptInterface methods, setValue and callError, to page scripts under
        // jsInterfaceName.
        webView.addJavascriptInterface(this, jsInterfaceName);

        webView.clearHistory();
        // Clearing history and cache, including disk files, before loading makes the page be read
        // fresh rather than taken from an earlier copy.
        webView.clearCache(true);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(false);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.getSettings().setAllowContentAccess(true);

        if (functionsFile == null) {
            webView.loadUrl("file:///android_asset/functions.html");
        } else {
            webView.loadUrl("file://" + functionsFile);
        }
    }

    @JavascriptInterface
    public void callError() {
        evaluating = false;
        Logger.verbose("SynchronousJavascriptInterface", "Evaluation ERRORED!!!!!");
        latch.countDown();
    }

    @JavascriptInterface
    public void setValue(String s) {
        // Stores the string the script reported, clears evaluating and releases the latch field.
        result = s;
        evaluating = false;
        Logger.verboseFormat("SynchronousJavascriptInterface", "Evaluation returned: %s", result);
        latch.countDown();
    }

    private String evaluateJs(final String script, int timeout) throws LayoutException {
        // evaluateJs blocks its caller while it waits for the WebView, so main-thread callers are
        // rejected before any work starts.
        if (isOnMainThread()) {
            throw new LayoutException("Shouldn't evaluate JS on the main thread.");
        }

        final String jsScript = script;

        // This latch is local to each call and separate from the latch field, so the path below
        // does not depend on the page calling the bridge.
        final CountDownLatch done = new CountDownLatch(1);

        AsyncResult<String> jsAsync = new AsyncResult<String>(null) {
            @Override
            protected void perform() {
                // evaluateJavascript reports a string result JSON-quoted: a script returning abc
                // yields "\"abc\"". The regex drops one quote at each end, leaving abc, which
                // ValueParser then parses.
                webView.evaluateJavascript(jsScript, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // strip the surrounding quotes from the returned value
                        setResult(ValueParser.parse(value.replaceAll("^\"|\"$", "")));
                        done.countDown();
                    }
                });
            }
        };

        try {
            jsAsync.runAndWait();

            // A timeout of the AsyncResult itself becomes a LayoutException that carries the
            // script text.
            if (jsAsync.isTimedOut()) {
                throw new LayoutException("timeout - bad JavaScript?  `" + script + "`");
            }

            // If timeout milliseconds pass before the callback fires, the method still returns
            // whatever getResult holds at that moment.
            done.await(timeout, TimeUnit.MILLISECONDS);

            return jsAsync.getResult();

        } catch (InterruptedException e) {
            // Interruption is logged and ends in the empty string below rather than an exception.
            Logger.errorWithThrowable("SynchronousJS", e, "Interrupted");
        }

        return "";
    }

    private static boolean isLongTimeoutEnabled() {
        // The long timeout applies while the context is suspended, which covers the time from
        // construction until the page first finishes.
        return ApplicationContext.getInstance().isSuspended();
    }

    private boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    public String evaluate(String script) throws LayoutException {
        // For example, 60000 ms while the context is suspended and 5000 ms otherwise.
        return evaluateWithTimeout(script, isLongTimeoutEnabled() ? 60000 : 5000);
    }

    public String evaluateWithTimeout(String script, int timeout) throws LayoutException {
        return evaluateJs(script, timeout);
    }
}
