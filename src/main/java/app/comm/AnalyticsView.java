/*
 * Shows an analytics report in a caller-supplied WebView, signing in either with a one-time token
 * from the session's comm client or with a trusted ticket posted to the analytics server. The
 * constructor copies server, tenant, view and user values from the current session and configures
 * the WebView. load then picks the credential mode and runs LoadTask, which fetches the credential
 * off the UI thread and turns it into url through buildUrl, or into the pageHtml error page, then
 * loads whichever is set on the UI thread. After each page finishes, the WebViewClient hands the
 * page markup to HtmlBridge, which swaps in a localized message when the page holds the
 * ticket-not-found marker text.
 */
package app.comm;

import android.net.http.SslError;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.cache.SecurityProfile;
import app.cache.SessionTracer.TraceCategory;
import app.core2.EncryptionHelper;
import flow.UserAction;
import app.language.LanguageManager;
import app.license.ResultCode;
import session.ClientSession;
import util.StringUtils;

import com.brinetia.mobileclient.appmain.AppMain;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import org.json.JSONArray;

public class AnalyticsView {

    /**
     * Supplied by the caller. setupWebView replaces its WebViewClient and adds the HTMLOUT bridge,
     * and both LoadTask and HtmlBridge load pages into it.
     */
    private WebView webView;
    /**
     * Stays null until buildUrl succeeds. onPostExecute loads it when non-empty and otherwise
     * falls back to pageHtml.
     */
    private String url;
    private String reportPath;
    /**
     * Prefix for token-mode URLs. The report path is appended to it directly, with no slash added
     * between them.
     */
    private String analyticsBase;
    /**
     * Root of ticket-mode URLs and of the ticket service address, which appends port 81 to it.
     */
    private String serverBase;
    private String tenant;
    private String viewSegment;
    private String userName;
    /**
     * False from the constructor. Only load sets it true, and nothing here resets it. It selects
     * fetchToken or fetchTicket, the URL shape in buildUrl and the text in errorMessage.
     */
    private boolean useToken;
    /**
     * Set only by fetchToken on a failed reply, and read by errorMessage in token mode.
     */
    private String tokenError;

    private String pageHtml;				// error page shown when no credential could be fetched

    /**
     * Runs the credential fetch, which does blocking network I/O, on an AsyncTask worker. The
     * WebView calls run in onPostExecute on the UI thread, since a WebView must be used from the
     * thread that created it.
     */
    private class LoadTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected String doInBackground(String... params)
        {
            Log.d("AnalyticsAsyncTask", "Inside doInBackground method:" + params);
            // Blocks on the network. In token mode a failure also sets tokenError, which
            // errorMessage reads on the next branch.
            String credential = fetchCredential();
            // A blank or whitespace-only credential counts as a failure, the same as null.
            if (credential != null && credential.trim().length() > 0) {
                buildUrl(credential);
            }
            else {
                // The message fills the {0} slot of a full-screen div. url is not set on this
                // path, so onPostExecute shows this page.
                pageHtml = StringUtils.formatWithString("<!DOCTYPE html><html><head><title></title></head><body> <div style=\"position:absolute;top:0px;left:0px;width:100%;height:100%;\">{0}</div> </body> </html>", errorMessage());
            }

            // The returned value is only logged in onPostExecute. Both branches there read the url
            // and pageHtml fields instead.
            return pageHtml;
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result)
        {
            Log.d("AnalyticsAsyncTask", "Inside onPostExecute method:" + result);
            // A non-empty url means buildUrl succeeded, so the remote report page is loaded.
            if (!StringUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
            else
            {
                // Text autosizing is switched on only on this local error-page path. The
                // remote-page path leaves the layout algorithm as setupWebView left it.
                webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
                // With a null base URL, pageHtml is loaded as inline markup with no origin of its
                // own.
                webView.loadDataWithBaseURL(null, pageHtml, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Reads AppMain.controller and its current user, so a session with a signed-in user must exist
     * before construction. Settings are copied once here, and later setting changes do not reach
     * this instance.
     */
    public AnalyticsView(WebView webView, String reportPath)
    {
        ClientSession session = AppMain.controller;
        SecurityProfile settings = session.settings;
        analyticsBase = settings.analyticsIFrameUrl;
        serverBase = settings.analyticsBaseUrl;
        tenant = settings.analyticsSiteName;
        viewSegment = settings.analyticsWorkbook;
        userName = session.getCurrentUser().getUserName();
        // Ticket mode is the default until load decides otherwise.
        useToken = false;
        tokenError = null;

        this.webView = webView;
        this.reportPath = reportPath;
        // Configures the WebView here, before load can put any page into it.
        setupWebView();
    }

    private void buildUrl(String credential) {
        try
        {
            // reportPath may arrive quoted, so it is unquoted before it is placed in either URL
            // shape.
            String unquoteReportPath = UserAction.unquote(reportPath);
            if (useToken) {
                String newUrl = unquoteReportPath.indexOf('?') != -1 ? "&" : "?";
                this.url = StringUtils.formatPlaceholders("{0}{1}{2}one_time_token={3}", analyticsBase, unquoteReportPath, newUrl, credential);
            }
            else {
                this.url = StringUtils.formatPlaceholders("{0}/trusted/{1}/t/{2}/views/{3}/{4}", serverBase, credential, tenant, viewSegment, unquoteReportPath);
            }
        }
        catch (Exception ex) {
            // On an exception url keeps its earlier value, and onPostExecute decides what to show
            // from that.
            Log.e("AnalyticsViewHelper", "Error constucting URL for Analytics View ", ex);
            AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportPath, ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the text for the error page. Token mode uses the reason recorded by fetchToken.
     * Otherwise two localized strings are joined by a colon and space, and their placeholders take
     * userName, viewSegment and reportPath in that order.
     */
    private String errorMessage() {
        if (useToken) {
            return tokenError;
        }
        return StringUtils.formatPlaceholders(LanguageManager.getMainString("AnalyticsError") + ": " + LanguageManager.getMainString("AnalyticsInvalidURL"), userName, viewSegment, reportPath);
    }

    /**
     * Asks the comm client for a one-time token for the current user with request code 1. Returns
     * the token on OK. On any other status it returns null after recording a reason in tokenError;
     * on an exception it only logs and returns null.
     */
    private String fetchToken() {
        try {
            StringBuilder statusMessage = new StringBuilder();
            ArrayList<String> result = new ArrayList<String>();

            ClientSession session = AppMain.controller;
            // The code below reads statusMessage when the status is OK and reads result when the
            // status is ErrorReply.
            ResultCode status = session.commClient.getOneTimeToken(1, session.getCurrentUser().getUserName(), statusMessage, result);

            if (ResultCode.OK.equals(status)) {
                String statusMessageText = statusMessage.toString();
                // Two slots are provided, and only slot 0, the text before the separator, is read
                // below.
                String[] messagePieces = new String[2];
                // split on the record separator
                StringUtils.splitInto(statusMessageText, '\u001e', messagePieces);
                String token = null;
                // An empty first piece yields a null token without setting tokenError.
                if (messagePieces[0] != null && messagePieces[0].length() > 0) {
                    // The first piece must be a JSON array whose element 0 is the token, so
                    // ["abc"] gives abc. Malformed JSON throws and lands in the catch.
                    JSONArray jsonArray = new JSONArray(messagePieces[0]);
                    token = jsonArray.getString(0);
                }
                return token;
            }
            else if (ResultCode.ErrorReply.equals(status)
                    && result.size() == 2) {
                tokenError = result.get(1);
            }
            else {
                // Any other status, including ErrorReply with a different entry count, falls back
                // to the status's own description.
                tokenError = status.getDescription();
            }
        }
        catch (Exception ex) {
            Log.e("AnalyticsViewHelper", "Error getting token for Analytics View ", ex);
            AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportPath, ex.getMessage());
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Gets a trusted ticket by posting the encrypted user and tenant to the ticket service, and
     * returns the unquoted response body. Returns null when encryption yields nothing or the
     * request fails.
     */
    private String fetchTicket() {

        String ticket = null;

        StringBuffer message = new StringBuffer();
        // user name and tenant joined by the unit separator
        String credentials = new Formatter(message, Locale.US).format("%s%c%s", userName, Character.valueOf('\u001f'),  tenant).toString();
        String encryptedCredentials = EncryptionHelper.encryptAes(credentials, EncryptionHelper.buildStaticKey());

        // An empty encryption result skips the request entirely and returns null, which LoadTask
        // treats as a failure.
        if (!StringUtils.isEmpty(encryptedCredentials))
        {
            String ticketHost = this.serverBase + ":81/Analytics/AnalyticsService.svc/GetTicket";

            AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Sending get ticket request for Analytics to  %s", ticketHost);

            app.drawing.Logger.log(2, encryptedCredentials, null);
            URL url = null;
            HttpURLConnection connection = null;

            try {
                // The encrypted text is the whole request body, sent as UTF-8 bytes.
                // Content-Length below uses the byte count, not the character count.
                byte[] postData = encryptedCredentials.getBytes(Charset.forName("UTF-8"));

                url = new URL(ticketHost);
                connection = (HttpURLConnection) url.openConnection();

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("Content-Length", ""+ postData.length);
                connection.setRequestProperty("Content-Language", "en-US");
                // Needed to write a request body, and it must be set before getOutputStream
                // connects.
                connection.setDoOutput( true );
                connection.setDoInput(true);

                OutputStream os = connection.getOutputStream();
                os.write(postData, 0, postData.length);
                os.close();

                // HttpURLConnection throws here on an HTTP error status, which sends control to
                // the catch with ticket still null.
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                StringBuffer buffer = new StringBuffer();
                while ((line = in.readLine()) != null) {
                    // Lines are joined without separators, so a multi-line body becomes one
                    // string.
                    buffer.append(line);
                }

                // The body is trimmed and then unquoted, so a quoted ticket such as "abc" becomes
                // abc.
                ticket = UserAction.unquote(buffer.toString().trim());

                in.close();
            }
            catch (Exception ex) {
                AppMain.controller.logger.traceFormatted(TraceCategory.Comm, "Fetch analytics cancelled for: %s. %s", reportPath, ex.getMessage());
                ex.printStackTrace();
            }
            finally {
                // Runs on success and failure alike, releasing the connection.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return ticket;
    }

    /**
     * The mode comes from useToken, which load sets before the task starts.
     */
    private String fetchCredential() {
        return useToken ? fetchToken() : fetchTicket();
    }

    /**
     * Records an HTTP-style code and an English message on the controller's appState for the nine
     * listed codes. Any other code leaves appState as it is. Being private, it is called only from
     * this class, by the SSL error handler with 403.
     */
    private void setErrorStatus(int code) {
        switch (code) {
            case 400:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Bad Request";
                break;
            case 401:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: UnAuthorized";
                break;

            case 402:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Payment Required";
                break;

            case 403:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Forbidden";
                break;

            case 404:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Page not found";
                break;

            case 500:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Internal error";
                break;

            case 501:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Not implemented error";
                break;

            case 502:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Service temporarily overloaded";
                break;

            case 503:
                AppMain.controller.appState.errorCode = code;
                AppMain.controller.appState.errorMessage = "Analytics Error: Gateway timeout";
                break;
        }
    }

    private class HtmlBridge
    {
        /**
         * Called from script with the page markup after each page load. It runs on a WebView
         * background thread, so the replacement page is posted back to the UI thread.
         */
        @JavascriptInterface
        public void processHTML(String html) {

            // Any page without this marker text is left as it is.
            if (html.contains("Could not locate unexpired trusted ticket"))
            {
                // The localized message takes userName as its {0}.
                String msg = StringUtils.formatWithString(LanguageManager.getMainString("AnalyticsNotAuth"), userName);
                // Declared final so the Runnable below can capture it. Loading this page fires
                // onPageFinished and this bridge again, and the page stays unless the message
                // itself contains the marker text.
                final String page = StringUtils.formatWithString("<!DOCTYPE html><html><head><title></title></head><body> <div style=\"position:absolute;top:0px;left:0px;width:100%;height:100%;\">{0}</div> </body> </html>", msg);

                webView.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
                    }
                });
            }
        }
    }

    /**
     * Must run before any load, so the bridge and the client are in place when the first page
     * finishes.
     */
    private void setupWebView()
    {
        WebView webView = this.webView;

        webView.setInitialScale(1); // supports zoom to fit
        // Overview mode with a wide viewport, together with the initial scale, fits the page's
        // full width on screen.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // The name HTMLOUT must match window.HTMLOUT in the script injected by onPageFinished.
        webView.addJavascriptInterface(new HtmlBridge(), "HTMLOUT");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Wraps the html element's inner markup in head tags and sends it to processHTML.
                // This runs after every finished page, including the report and both error pages.
                view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler sslResult, SslError sslError) {
                // cancel() refuses the connection, so a page with a certificate error is not
                // shown, and 403 is recorded in appState.
                sslResult.cancel();
                setErrorStatus(403);
            }
        });

    }

    /**
     * Picks the credential mode and starts LoadTask. Call it on the UI thread, as
     * AsyncTask.execute requires.
     */
    public void load()
    {
        String analyticsType = AppMain.controller.settings.analyticsType;
        // The comparison ignores case. A null or different type leaves useToken as it was.
        if (analyticsType != null && "DOMO".equalsIgnoreCase(analyticsType))
        {
            useToken = true;
        }
        LoadTask lt = new LoadTask();
        // execute is called with no arguments, so doInBackground gets an empty params array.
        lt.execute();
    }
}
