/*
 * Dispatches a twitter launch request on its "action" parameter. "share" builds a tweet-intent web
 * URL from the optional "text" and "url" parameters, and "user" opens a profile URL built from the
 * "user" parameter. Both open the URL with ACTION_VIEW, pinned to an installed twitter app package
 * when the platform lists one, and otherwise left to any handler such as a browser. Missing or
 * unknown actions are logged and nothing starts.
 */
package app.launch;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import app.util2.Logger;
import app.wire.WireFragment;

/**
 * Handle different actions for a Twitter link.
 *
 */
public class TwitterIntent extends LaunchIntent {

    private enum TwitterAction {
        IMAGE, SHARE, USER;

        /**
         * Matches the constant names without regard to case, so "Share" and "SHARE" both give
         * SHARE. Unknown text gives null.
         */
        public static TwitterAction fromName(String string) {
            for (TwitterAction value : TwitterAction.values()) {
                if (string.equalsIgnoreCase(value.toString())) {
                    return value;
                }
            }
            return null;
        }
    }

    private void notImplemented() {
        throw new RuntimeException("Not implemented yet.");
    }

    private void shareTweet() {
        Uri.Builder twitterUriBuilder = Uri.parse("https://twitter.com/intent/tweet").buildUpon();

        // Optional - pre-populate the text field. The builder encodes the values itself.
        if (this.hasParam("text")) {
            // appendQueryParameter percent-encodes the values, so text "a b&c" becomes
            // text=a%20b%26c.
            twitterUriBuilder.appendQueryParameter("text", this.getParam("text"));
        }
        if (this.hasParam("url")) {
            twitterUriBuilder.appendQueryParameter("url", this.getParam("url"));
        }

        String url = twitterUriBuilder.build().toString();
        this.openTwitterUrl(url);
    }

    private void openUserProfile() {
        if (this.hasParam("user")) {
            // The user name is appended as given, without encoding.
            String url = "https://twitter.com/#!/" + this.getParam("user");
            this.openTwitterUrl(url);
        } else {
            Logger.warn("TwitterIntent", "`action=\"user\"` for the twitter launch tag requires a `user` parameter.");
        }
    }

    private void openTwitterUrl(String url) {
        Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        // See if the twitter app is available - if so, use it.
        List<ResolveInfo> resInfoList = WireFragment.getCurrentActivity().getPackageManager().queryIntentActivities(twitterIntent, 0);
        // If several twitter packages match, the last one in the list wins. With none, the intent
        // stays unpinned.
        for (ResolveInfo resInfo : resInfoList) {
            if (resInfo.activityInfo.packageName.toLowerCase().startsWith("com.twitter")) {
                twitterIntent.setPackage(resInfo.activityInfo.packageName);
            }
        }

        // If nothing handles the URL, startActivity throws ActivityNotFoundException. That is a
        // runtime exception, which launch() catches and logs.
        WireFragment.getCurrentActivity().startActivity(twitterIntent);
    }

    @Override
    public String getName() {
        return "twitter";
    }

    @Override
    public int getRequestCode() {
        // The URL is opened with startActivity rather than for a result, so this code is not used
        // to start it.
        return -1;
    }

    @Override
    public void execute() {
        // A missing action is logged, and nothing is launched.
        if (!this.hasParam("action")) {
            Logger.error("TwitterIntent", "The `action` attribute must be specified for the `twitter` launch tag.");
            return;
        }

        TwitterAction twitterAction = TwitterAction.fromName(this.getParam("action"));
        if (twitterAction == null) {
            Logger.error("TwitterIntent", "Unknown `action` for the `twitter` launch tag.");
            return;
        }
        switch (twitterAction) {
            case USER:
                this.openUserProfile();
                break;
            case IMAGE:
                this.notImplemented();
                break;
            case SHARE:
                this.shareTweet();
                break;
        }
    }
}
