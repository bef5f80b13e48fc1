/*
 * Copies the download attributes into fields, sets up the success and cancel callbacks, and then
 * prepareDownload picks one of two paths. If `apptoken` is set together with `productid`, or
 * together with both external sub attributes, requestDownloadUrl builds a content-store request.
 * Otherwise startDownloadRequest fetches `url` straight to a file. The network work is started on
 * the UI thread and reports back through DownloadHandler. Its messages run the cancel or success
 * callbacks, record the download as a root attribute and hide an automatically shown progress bar.
 * execute marks the action complete as soon as the download has been started, before any handler
 * message arrives.
 */
package app.action;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import app.datasource.DataSource;
import app.nodes.WireException;
import app.util2.Logger;
import app.util2.WireDownloader;
import app.web.HttpConnection;
import app.wire.WireFragment;
import billing.BillingException;
import billing.InAppBilling;
import com.obsavio.android.container.ProgressContainer;
import com.obsavio.android.container.RootView;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

/**
 * Downloads a piece of content.
 * <p>
 *     With `apptoken` and `productid`, or `apptoken`, `externalsubid` and `externalsubparam`, the content is requested
 *     from the content store.  If the `externalsubid` and `externalsubparam` are set, then the download is treated as
 *     an external sub.  Otherwise, the Google Play Billing API is used.
 * </p>
 * <p>
 *     Without those, the `tofile` (or `filename`) and `url` attributes must be set, and the file is downloaded directly,
 *     through the data source named in `authenticate` if that is set.
 * </p>
 * <p>
 *     The `onsuccess` and `oncancel` callbacks are supported.  If `downloadcomplete` is set, it is used in place of
 *     `onsuccess`.
 * </p>
 * <p>
 *     A `progresstarget` can be set to get animation of download progress.
 * </p>
 *
 */
public class DownloadAction extends InAppAction {
    /**
     * These empty defaults last only until execute runs. After that they hold getProperty results,
     * which can be null.
     */
    private String appToken = "";
    private String productId = "";
    private String fileName = "";
    private String url = "";
    private String progressTarget = "";
    private ProgressContainer progressBar;
    /**
     * Set only when prepareDownload had to make a hidden progress bar visible. Only then do the
     * handler's failure and success branches hide the bar again.
     */
    private boolean progressAutoShown = false;
    private String externalSubId = "";
    private String externalSubParam = "";

    public DownloadAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
        super(actionManager, parent, properties);
    }

    private String base64Encode(String purchaseReceipt) {
        // Encodes the receipt's bytes, in the platform default charset, as Base64 with no line
        // breaks, so the result fits inside a JSON string value.
        byte[] tempStr = Base64.encode(purchaseReceipt.getBytes(), Base64.NO_WRAP);
        return new String(tempStr);
    }

    /**
     * Set up for the download, if everything checks out.
     */
    private void prepareDownload() throws WireException {
        // findProgressBar returns null when `progresstarget` is empty or doesn't name a
        // ProgressContainer. In that case the auto-show step below is skipped.
        progressBar = findProgressBar(progressTarget);

        // An alpha of zero or less counts as hidden. The stored alpha attribute is set to 1 at
        // once, while the view changes are posted to the UI thread.
        if (progressBar != null && progressBar.getAlpha() <= 0) {
            Logger.infoFormat("Download", "Automatically showing progress bar %s.", progressBar);
            progressAutoShown = true;
            progressBar.getAttributeManager().setAttribute("alpha", "1");

			WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.show();
					progressBar.setAlpha(1);
				}
			});
        }

        // The content-store path takes precedence. A BillingException from it, such as an
        // unpurchased product, is only logged, so no request is posted and neither callback runs.
        if (hasAll("apptoken", "productid") || hasAll("apptoken", "externalsubid", "externalsubparam")) {
			try {
				requestDownloadUrl();
			}
			catch (BillingException e) {
				logException(e);
			}
        }
        else if (fileName != null && !fileName.isEmpty() && url != null && !url.isEmpty()) {
			// A direct download needs both a non-empty file name and a non-empty URL.
			startDownloadRequest();
        }
        else {
            // Caught in execute, which shows the error in the current fragment and still completes
            // the action.
            throw new WireException("The `download` tag requires either the `apptoken` and `productid` attributes be set, or the `tofile` and `url` attributes be set.");
        }
    }

	private void startDownloadRequest() {
		// With `authenticate` set, the request goes through the named data source of the root
		// view. Its provider gets ActionRunners for the success and cancel actions instead of a
		// DownloadHandler, so no progress bar or root attribute is involved.
		if (hasProperty("authenticate")) {
			String sessionName = getProperty("authenticate");
			RootView rootContainer = container instanceof RootView ? (RootView) container : container.getRootView();
			DataSource ds = rootContainer.getDataSourceByName(sessionName);

			if (ds != null) {
				ds.getProvider().sendRequest(url, fileName, new ActionRunner(rootContainer, getSuccessAction(), getCallbackTarget()),
				        new ActionRunner(rootContainer, getCancelAction(), getCallbackTarget()));
			}
			else {
				// A missing data source is only logged, and no callback runs.
				Logger.errorFormat("Download", "Datasource %s (specified in `authenticate` attribute of download tag) not found.", sessionName);
			}
		}
		else {
			WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Without `authenticate`, an HttpConnection writes the URL's content to
					// fileName, reports progress to progressBar (which may be null) and reports
					// status to a DownloadHandler.
					new HttpConnection(new DownloadHandler(url)).getToFileWithProgress(url, 0, fileName, progressBar);
				}
			});
		}
	}

	/**
     * Requests the download from the content store.
     */
    private void requestDownloadUrl() throws BillingException {
		// The default request target embeds the product id. Only the purchased-product branch
		// below replaces it with one keyed by the app token.
		String requestUrl = "https://content.example/get-product/" + productId;
		final String postContent;

		// Producing URL and post data section.
        if (hasAll("externalsubid", "externalsubparam")) {
			// External subs send a credentials list whose type is the sub param and whose account
			// is the sub id. For example, param `x` with id `42` gives type x and account 42.
			postContent = String.format("{ \"credentials\" : [ { \"type\" : \"%s\", \"account\": \"%s\" } ] }",
					externalSubParam, externalSubId);

			Logger.infoFormat("Download", "External sub type %s, account %s.", externalSubParam, externalSubId);
        }
        else if (hasAll("productid", "apptoken") &&
                InAppBilling.hasSkuDetails(properties.getAttribute("productid", container))) {
			// Reached only when InAppBilling has SKU details for the product. A null receipt means
			// the product hasn't been bought, and the request is aborted with a BillingException.
			final String purchaseReceipt = InAppBilling.getPurchaseReceipt(productId);

			if (purchaseReceipt == null) {
				throw new BillingException("The product " + productId + " has not yet been purchased.");
			}

			// Encode the receipt into base64
			String purchaseReceiptEncoded = base64Encode(purchaseReceipt);
			String purchaseReceiptSignature = InAppBilling.getPurchaseSignature(productId);

			// Purchased products switch to a release URL keyed by the app token and send the
			// Base64 receipt together with its signature.
			requestUrl = String.format("https://content.example/api/v2/buildservice/package/release/%s", appToken);
			postContent = String.format("{\"credentials\": [ {\"type\": \"googleplay\", \"receipt\": \"%s\", \"signature\": \"%s\"} ]}",
					purchaseReceiptEncoded, purchaseReceiptSignature);
		}
		else {
			// Any other case, such as a product whose SKU details are not yet known, sends
			// credentials of type None to the product URL.
			postContent = "{ \"credentials\" : [ { \"type\" : \"None\" } ] }";
		}

		// Producing HTTP client and request section.
		final String downloadUrl = requestUrl;
		// requestUrl is reassigned above, so the anonymous class can't capture it. The final copy
		// downloadUrl is used inside the Runnable instead.
		WireFragment.getCurrentActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DownloadHandler downloadHandler;
				downloadHandler = new DownloadHandler(downloadUrl);

				Logger.infoFormat("Download", "Downloading product %s from URL %s.", productId, downloadUrl);

				if (progressBar != null && !progressBar.getAttributeManager().hasAttribute("ondownloadcomplete")) {
					progressBar.setManual(true);
				}

				WireDownloader downloader = new WireDownloader(downloadHandler);
				downloader.setContainer(container.getRootView());
				downloader.postContent(appToken, postContent, progressBar);
			}
		});
	}

	/**
     * Attempt to find the progress bar for this download.
     */
    private ProgressContainer findProgressBar(String progressTarget) {
        // Returns null when no target is set or the path doesn't resolve to a ProgressContainer. A
        // bar that is found is reset to not complete before it is returned.
        if (progressTarget != null && !progressTarget.isEmpty()) {
            WireContainer pr = container.findContainerByPath(progressTarget);

            if (pr instanceof ProgressContainer) {
                Logger.infoFormat("Download", "Progress target %s is hooked in: %s", progressTarget, pr.toString());

				ProgressContainer genericProgressBar = (ProgressContainer) pr;
				genericProgressBar.setComplete(false);
                return genericProgressBar;
            }
            else {
                Logger.warnFormat("Download", "The `progresstarget` attribute of the `download` tag (%s) didn't refer to a progress bar.", progressTarget);
            }
        }

        return null;
    }

    /**
     * Undoes an automatic show: the view goes back to alpha 0 and hidden, while the stored alpha
     * attribute is put back to 1.
     */
    void hideProgressBar() {
        ProgressContainer translationProgress = this.progressBar;

        if (translationProgress == null) {
            Logger.warn("Download", "Progress target was null when I tried to auto-hide it - this is a programming error.");
        }
        else {
            Logger.infoFormat("Download", "Hiding progress bar %s.", translationProgress);
			translationProgress.setAlpha(0);
			translationProgress.hide();
			translationProgress.getAttributeManager().setAttribute("alpha", "1");
		}
    }

    @Override
    public void execute(WireContainer activeContainer) {
        try {

            mergeAttributes();
            setCallbackTarget(activeContainer);
            appToken = getProperty("apptoken");
            productId = getProperty("productid");
            externalSubId = getProperty("externalsubid");
            externalSubParam = getProperty("externalsubparam");
            fileName = getProperty("tofile");
            // `filename` overrides `tofile` when both are present.
            if (hasProperty("filename")) {
                fileName = getProperty("filename");
            }
            url = getProperty("url");
            progressTarget = getProperty("progresstarget");

            setCancelAction(getProperty("oncancel"));
            setSuccessAction(getProperty("onsuccess"));
            // `downloadcomplete` replaces `onsuccess` as the success action.
            if (hasProperty("downloadcomplete")) {
                setSuccessAction(getProperty("downloadcomplete"));
            }

            try {
				prepareDownload();
            } catch (WireException e) {
                ((WireFragment) WireFragment.getCurrentFragment()).showWireError(e);
                Logger.errorWithThrowable("Download", e, e.getMessage());
            }
        }
        finally {
            // Runs as soon as prepareDownload returns, which is right after the transfer is
            // posted. The download's outcome reaches only the success and cancel callbacks.
            complete(activeContainer);
        }
	}

	/**
	 * The downloader's handler - gets the status messages from it.
	 */
	@SuppressLint("HandlerLeak")
	class DownloadHandler extends Handler {
		final String url;

		public DownloadHandler(String url) {
			this.url = url;
		}

        @Override
        public void handleMessage(Message msg) {
            // Code 0 is logged as started, 1 carries an exception in obj and is treated as a
            // failure, and 2 is treated as success. Any other code is ignored.
            switch (msg.what) {
                case 0:
                    Logger.warnFormat("Download", "Download of file %s started.", url);
                    break;
                case 1:
                    try {
                        // The cast and message lookup sit inside a Throwable catch, so a null obj
                        // or a non-Exception obj falls back to the generic log line.
                        Exception ex = (Exception) msg.obj;
                        Logger.warnFormatWithThrowable("Download", ex, "Download of file %s terminated in error: %s.", url, ex.getMessage());
                    } catch (Throwable e) {
                        Logger.warnFormat("Download", "Download of file %s terminated in an unidentified error.", url);
                    }

                    runCancelAction(getCallbackTarget());

                    if (progressAutoShown) {
                        hideProgressBar();
                    }
                    break;
                case 2:
                    Logger.warnFormat("Download", "Download of file %s succeeded.", url);

                    // Records the download as a root attribute named `<productid>-installed`, or
                    // `<externalsubparam>-<externalsubid>` when there is no product id. For
                    // example, param `x` with id `42` gives `x-42`.
                    String subSkuRecord = productId + "-installed";
                    if (productId == null) {
                        subSkuRecord = externalSubParam + "-" + externalSubId;
                    }

					String purchaseToken = null;
					try {
						// On a BillingException the purchase token stays null.
						purchaseToken = InAppBilling.getPurchaseToken(InAppBilling.getPurchaseReceipt(productId));
					}
					catch (BillingException e) {
						Logger.errorFormat("Download", "An error was encountered while retrieving receipt information from Google Play: %s", e.getMessage());
					}

					// The stored value is the purchase token when one was found, otherwise the
					// current time in milliseconds.
					getContainer().setRootAttribute(subSkuRecord, purchaseToken == null ? String.valueOf(System.currentTimeMillis()) : purchaseToken);

                    // Success callbacks run before the auto-shown bar is hidden. Unlike the
                    // failure branch, this branch also runs the bar's complete actions.
                    runSuccessAction(getCallbackTarget());

                    if (progressAutoShown) {
                        ProgressContainer translationProgress = progressBar;

                        if (translationProgress == null) {
                            Logger.warn("Download", "Progress target was null when I tried to auto-hide it - this is a programming error.");
                        }
                        else {
                            Logger.infoFormat("Download", "Hiding progress bar %s.", translationProgress);
							translationProgress.setAlpha(0);
                            translationProgress.hide();
                            translationProgress.getAttributeManager().setAttribute("alpha", "1");
							translationProgress.runCompleteActions();
                        }
                    }
                    break;
            }
        }
    }
}
