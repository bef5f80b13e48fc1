/*
 * Drives Google Play in-app billing through a bound remote service, keeping its state in static
 * fields shared by all callers: the service interface, a cached configured package name, and one
 * pending action whose callbacks run when a transaction ends. serviceConnection fills
 * billingService after bind() connects. A purchase registers the action, checks configuration and
 * billing support, fetches a buy intent and starts it with request code 1004; onActivityResult
 * then parses the returned purchase JSON, records it on the action's callback target, runs success
 * or cancel and clears the action. Receipt lookups and restores page through owned purchases using
 * continuation tokens.
 */
package billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.action.InAppAction;
import app.action.PurchaseAction;
import app.action.RestoreAction;
import app.core.ApplicationContext;
import app.util2.Logger;
import app.wire.WireFragment;
import billing2.InAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so there is one service binding and at most one pending action for the
 * whole class, whichever activity or fragment is current.
 */
public final class InAppBilling
{
    /**
     * This is the internal reference to the in-app billing service.  This will be set when
     * the service connection is made.
     */
    private static InAppBillingService billingService;

    /**
     * This is a cache of the in-app package name which is retrieved from the application configuration.
     */
    private static String packageName;

    /**
     * The action whose callback target records purchases and whose success or cancel action runs
     * when the current transaction ends. Only one is held at a time: setPendingCallback and
     * restorePurchases replace it, and it is cleared on purchase failure, after the already-owned
     * path, in onActivityResult's finally block and at the end of a full restore.
     */
    private static InAppAction pendingCallback;

    /**
     * This is a reference to the binding service between our activities and the in-app billing
     * service which is packaged in the Google Play store / app.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs after bindService has returned, once the system delivers the binder, so
        // billingService stays null in the meantime and checkBillingSupport rejects calls made
        // before this point.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            Logger.info("InAppUtil", "In-app service connection has been made.");
            billingService = InAppBillingService.Stub.asInterface(iBinder);
        }

        // Resetting to null makes isServiceBound report false, so later checked calls fail with
        // "Couldn't connect" until the service is bound again.
        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            Logger.info("InAppUtil", "In-app service connection is being disconnected.");
            billingService = null;
        }
    };

    /**
     * Performs the {@see launchPurchase} method for in-app items (as opposed to subscriptions).
     *
     * @param action The inApp action being called, so we can run the success or failure callbacks later on.
     * @throws BillingException An exception if there is an error communicating with the Google
     *                          play store or anything else goes wrong.
     */
    public static void purchaseItem(PurchaseAction action) throws BillingException
    {
        // The action is stored before launching because both the already-owned branch of
        // launchPurchase and the later onActivityResult read it from this field rather than from a
        // parameter.
        setPendingCallback(action);

        try
        {
            launchPurchase(ProductType.INAPP, action.getProductId());
        }
        catch (BillingException e)
        {
            // Clearing the action on failure means no stale callback fires later and the next
            // purchase does not trigger the overlap warning in setPendingCallback; the exception
            // is then rethrown to the caller.
            Logger.errorWithThrowable("InAppUtil", e, e.getMessage());
            pendingCallback = null;
            throw e;
        }
    }

    /**
     * Binds to the Play Store billing service, and does nothing if the Play Services check throws
     * (for example when the current fragment is not a WireFragment, which makes the cast fail) or
     * no matching service is found. The connection result arrives later through serviceConnection.
     */
    public static void bind()
    {
        try
        {
            ((WireFragment) WireFragment.getCurrentFragment()).checkGooglePlayServices();
        }
        catch (Exception e)
        {
            Logger.errorWithThrowable("InAppUtil", e, e.getMessage());
            return;
        }

        // Limiting the intent to the Play Store package keeps the query from resolving a billing
        // service offered by any other installed app.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        List<ResolveInfo> intentServices = WireFragment.getCurrentActivity().getPackageManager().queryIntentServices(serviceIntent, 0);

        // Logs for zero matches and for two or more; with several matches binding still goes ahead
        // using the first one.
        if (intentServices == null || intentServices.size() != 1)
        {
            Logger.wtf("InAppUtil", "Couldn't query for in-app billing service intent.");
        }

        // Nothing to bind to when no billing service was found
        if (intentServices == null || intentServices.isEmpty())
        {
            return;
        }

        ResolveInfo resolveInfo = intentServices != null ? intentServices.get(0) : null;
        ServiceInfo serviceInfo = resolveInfo.serviceInfo;

        String packageName = serviceInfo.packageName;
        String className = serviceInfo.name;
        // bindService is given an explicit component built from the resolved service's package and
        // class name rather than the implicit action intent.
        ComponentName component = new ComponentName(packageName, className);

        Intent bindIntent = new Intent();
        bindIntent.setComponent(component);
        // BIND_AUTO_CREATE creates the service if it is not already running; success or loss of
        // the connection is reported only through serviceConnection.
        WireFragment.getCurrentActivity().bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Consumes an owned in-app purchase by its token. The configured package and billing support
     * are checked first, so an unbound service yields a BillingException before the remote call.
     * Any reply other than code 0 fails: an unlisted code such as 2 makes fromCode throw "Unknown
     * billing response code: 2.", and a listed one such as 6 throws with the enum name in the
     * message.
     */
    public static void consumePurchase(String token) throws BillingException
    {
        if (getInAppPackage() == null)
        {
            throw new BillingException(
                    "Package for in-app purchases is not specified in ExampleCo configuration.  Please set this in the studio.");
        }

        checkBillingSupport(ProductType.INAPP);

        try
        {
            ResponseCode responseCode = ResponseCode.fromCode(billingService.consumePurchase(3, getInAppPackage(), token));

            if (!ResponseCode.RESULT_OK.matchesCode(responseCode))
            {
                throw new BillingException(
                        "Got unexpected result " + responseCode + " from Google Play while consuming a purchase.");
            }
            else
            {
                Logger.info("InAppUtil", "Purchase consumption was successful.");
            }
        }
        catch (RemoteException e)
        {
            throw new BillingException("There was an issue talking to Google Play while consuming a purchase (" + token + ").",
                    e);
        }
    }

    /**
     * Reads the package name from the application properties on first use and caches it. A null
     * result is not cached, so every later call reads the property again and logs the warning
     * again until a value appears.
     */
    private static String getInAppPackage()
    {
        if (packageName == null)
        {
            packageName = ApplicationContext.getInstance().getProperty("_GOOGLE_INAPP_Package");
        }

        if (packageName == null)
        {
            Logger.warn("InAppUtil",
                        "The Google Play in-app package was not set in rwconfig.properties.  This is necessary for in-app billing to work.");
        }

        return packageName;
    }

    /**
     * Returns the raw purchase JSON for the given product, or null when productId is null, the
     * service is unbound, Google Play returns no lists, or no owned item matches on any page. The
     * data and SKU lists are parallel: index i of one describes the same purchase as index i of
     * the other.
     */
    public static String getPurchaseReceipt(String productId) throws BillingException
    {
        if (productId == null)
        {
            return null;
        }

        boolean hasMorePurchases = true;
        String continuationToken = null;
        // The service is re-checked on each page, so losing the connection ends the search with
        // null instead of throwing.
        while (billingService != null && hasMorePurchases)
        {
            try
            {
                Bundle bundle = billingService.getPurchases(3, getInAppPackage(), ProductType.INAPP.getValue(),
                                                            continuationToken);
                ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> purchasedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                if (purchaseData == null || purchasedSkus == null)
                {
                    Logger.warn("InAppUtil", "No purchase data returned from Google Play.");
                    return null;
                }

                // A non-empty continuation token means more purchases remain; it is passed back on
                // the next getPurchases call. For example, a first page returning token "t1" leads
                // to a second call with "t1", and a page with a null or empty token is the last.
                continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");

                hasMorePurchases = (continuationToken != null) && !continuationToken.isEmpty();

                // The first matching SKU wins, so the receipt comes from the earliest page and
                // index where the product appears.
                for (int i = 0; i < purchaseData.size(); i++)
                {
                    String purchasedSku = purchasedSkus.get(i);

                    if (productId.equals(purchasedSku))
                    {
                        return purchaseData.get(i);
                    }
                }
            }
            catch (RemoteException e)
            {
                throw new BillingException(
                        "There was an error communicating with Google Play while getting a receipt.",
                        e);
            }
        }

        return null;
    }

    /**
     * Extracts the "purchaseToken" field from a purchase JSON string. Null input yields null
     * without parsing; malformed JSON or a missing field throws BillingException wrapping the
     * JSONException.
     */
    public static String getPurchaseToken(String purchaseData) throws BillingException
    {
        String token = null;
        if (purchaseData != null)
        {
            try
            {
                token = new JSONObject(purchaseData).getString("purchaseToken");
            }
            catch (JSONException e)
            {
                throw new BillingException("Couldn't get a purchaase token from the Google Play receipt.", e);
            }
        }

        return token;
    }

    /**
     * Pages through owned in-app purchases like getPurchaseReceipt, but returns the entry of the
     * signature list that sits at the same index as the matching SKU, or null when nothing matches
     * or the service is unbound.
     */
    public static String getPurchaseSignature(String productId) throws BillingException
    {
        boolean hasMorePurchases = true;
        String continuationToken = null;
        while (billingService != null && hasMorePurchases)
        {
            try
            {
                Bundle bundle = billingService.getPurchases(3, getInAppPackage(), ProductType.INAPP.getValue(),
                                                            continuationToken);
                ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                Logger.warn("InAppUtil", purchaseData.toString());
                ArrayList<String> purchasedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");

                hasMorePurchases = (continuationToken != null) && !continuationToken.isEmpty();

                for (int i = 0; i < purchaseData.size(); i++)
                {
                    String purchasedSku = purchasedSkus.get(i);

                    if (productId.equals(purchasedSku))
                    {
                        return purchaseData.get(i);
                    }
                }
            }
            catch (RemoteException e)
            {
                throw new BillingException(
                        "There was an error communicating with Google Play while getting a signature.",
                        e);
            }
        }

        return null;
    }

    /**
     * Handles the result of the buy intent started by launchPurchase. It returns true when request
     * code 1004 was handled, including when no action was pending, and false for any other request
     * code or when the result extras hold no response code.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1004)
        {
            // The result is still reported as handled so the caller does not process it elsewhere,
            // even though no callback can be run.
            if (pendingCallback == null)
            {
                Logger.wtf("InAppUtil",
                           "Wait...  I didn't start a billing transaction.  Did you?  Something did, because we got the callback.  I'm confused.");
                return true;
            }

            try
            {
                // First, see if the bundle can produce a response code.  If it can't it means it
                // was a programmer error of some sort calling this method
                if (data.getExtras().containsKey("RESPONSE_CODE"))
                {
                    try
                    {
                        // fromBundle throws for a code not in ResponseCode; that is caught below
                        // and only logged, so neither the success nor the cancel action runs,
                        // though the finally block still clears the action.
                        ResponseCode responseCode = ResponseCode.fromBundle(data.getExtras());

                        Logger.infoFormat("InAppUtil",
                                          "Catching return from Google Play store intent, with response code %s.",
                                          responseCode);

                        switch (responseCode)
                        {
                            // Success runs even when the purchase data is missing or its JSON
                            // cannot be parsed; in those cases only recordPurchase is skipped.
                            case RESULT_OK:

                                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                                if (purchaseData != null && !purchaseData.isEmpty())
                                {
                                    try
                                    {
                                        JSONObject parsedJson = new JSONObject(purchaseData);

                                        String productId = parsedJson.getString("productId");

                                        String purchaseToken = parsedJson.getString("purchaseToken");

                                        pendingCallback.getCallbackTarget().recordPurchase(productId, purchaseToken);
                                    }
                                    catch (JSONException e)
                                    {
                                        Logger.errorFormatWithThrowable("InAppUtil",
                                                                        e,
                                                                        "Error parsing JSON from Google Play store: %s",
                                                                        e.getMessage());
                                    }
                                }
                                else
                                {
                                    Logger.error("InAppUtil",
                                                 "Google Play gave us no purchase data.");
                                }

                                pendingCallback.runSuccessAction(pendingCallback.getCallbackTarget());

                                break;

                            // An error result and a user cancel are treated alike and both run the
                            // cancel action.
                            case RESULT_ERROR:
                            case RESULT_USER_CANCELED:
                                pendingCallback.runCancelAction(pendingCallback.getCallbackTarget());

                                break;

                            // Other known codes, such as 4 or 7, are only logged; no success or
                            // cancel action runs for them.
                            default:
                                Logger.wtfFormat("InAppUtil",
                                                 "Got something weird for a result code: %s",
                                                 responseCode);
                        }
                    }
                    catch (BillingException e)
                    {
                        Logger.errorFormatWithThrowable("InAppUtil",
                                                        e,
                                                        "There was an error communicating with Google Play: %s.",
                                                        e.getMessage());
                    }
                }
                else
                {
                    Logger.wtf("InAppUtil",
                               "Got a bundle from Google Play without a response code - this is definitely a programmer issue.");
                    return false;
                }
            }
            finally
            {
                // Runs on every exit from the handled branch, including the false return for a
                // missing response code, so a result is delivered to its action at most once.
                pendingCallback = null;
            }

            return true;
        }

        return false;
    }

    private static boolean isServiceBound()
    {
        return billingService != null;
    }

    /**
     * Asks Google Play for the details of one in-app product and returns true only if a returned
     * entry's "productId" equals productId. If the service is not bound it calls bind() first, but
     * the connection arrives later through serviceConnection.
     */
    public static boolean hasSkuDetails(String productId) throws BillingException
    {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add(productId);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        if (!isServiceBound())
        {
            bind();
        }

        try
        {
            Bundle skuDetails = billingService.getSkuDetails(3, getInAppPackage(), ProductType.INAPP.getValue(),
                                                             querySkus);
            ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");

            // A missing details list is reported as "not found" rather than as an error.
            if (detailsList == null)
            {
                Logger.info("InAppUtil", "No SKU details were returned from Google Play.");
                return false;
            }

            Logger.infoFormat("InAppUtil", "SKU Details: %s", detailsList.toString());

            for (String detail : detailsList)
            {

                // Each entry is parsed as JSON; a parse failure or an entry without "productId"
                // aborts the whole check with a BillingException.
                JSONObject o = new JSONObject(detail);

                String sku = o.getString("productId");
                if (productId.equals(sku))
                {
                    return true;
                }
            }

            return false;
        }
        catch (RemoteException e)
        {
            throw new BillingException(
                    "There was an error communicating with Google Play while getting a product list.",
                    e);
        }
        catch (JSONException e)
        {
            throw new BillingException(
                    "There was an error processing Google Play data while getting a product list.",
                    e);
        }
    }

    /**
     * Starts a purchase of the given product type. Steps run in a fixed order: the configured
     * package is checked, then billing support (which also requires a bound service), then a buy
     * intent is requested, and only then is the response code examined.
     */
    private static void launchPurchase(ProductType type, String productId) throws BillingException
    {
        if (getInAppPackage() == null)
        {
            throw new BillingException(
                    "Package for in-app purchases is not specified in ExampleCo configuration.  Please set this in the studio.");
        }

        checkBillingSupport(type);

        Bundle bundle;

        try
        {
            bundle = billingService.getBuyIntent(3, getInAppPackage(), productId, type.getValue(), null);
        }
        catch (RemoteException e)
        {
            throw new BillingException("Error connecting to the Google Play store: " + e.getMessage(), e);
        }

        // An unlisted response code makes fromBundle throw before any branch below is taken.
        ResponseCode response = ResponseCode.fromBundle(bundle);

        if (ResponseCode.RESULT_OK.matchesCode(response))
        {
            // The buy intent is launched with request code 1004, the same value onActivityResult
            // matches. The result arrives asynchronously, so this path returns with the pending
            // action still set.
            PendingIntent pendingIntent = bundle.getParcelable("BUY_INTENT");
            try
            {
                WireFragment.getCurrentActivity()
                      .startIntentSenderForResult(pendingIntent.getIntentSender(), 1004, new Intent(), 0, 0, 0);
            }
            catch (IntentSender.SendIntentException e)
            {
                throw new BillingException("Error calling the Google Play store: " + e.getMessage(), e);
            }

            return;
        }
        else
        {
            // For an item that is already owned, no store screen is shown: the existing receipt is
            // looked up, its token extracted, and the purchase recorded and reported as a success
            // right away, after which the action is cleared.
            if (ResponseCode.RESULT_ITEM_ALREADY_OWNED.matchesCode(response))
            {
                String purchaseData = getPurchaseReceipt(productId);
                String token = getPurchaseToken(purchaseData);

                pendingCallback.getCallbackTarget().recordPurchase(productId, token);
                pendingCallback.runSuccessAction(pendingCallback.getCallbackTarget());
                pendingCallback = null;

                return;
            }
            else
            {
                // Any other listed code fails with its own message; for example, code 4 gives
                // "Requested product is not available for purchase."
                throw new BillingException(response.getMessage());
            }
        }
    }

    /**
     * Sets the action directly, without the overlap warning that setPendingCallback logs, and then
     * restores owned in-app products.
     */
    public static boolean restorePurchases(RestoreAction action) throws BillingException
    {
        pendingCallback = action;

        return restoreProducts(ProductType.INAPP);
    }

    /**
     * Records every owned purchase across all pages on the pending action's callback target and
     * returns true after the last page, clearing the action. It returns false as soon as Google
     * Play omits either list.
     */
    private static boolean restoreProducts(ProductType type) throws BillingException
    {
        if (getInAppPackage() == null)
        {
            throw new BillingException(
                    "Package for in-app purchases is not specified in ExampleCo configuration.  Please set this in the studio.");
        }

        checkBillingSupport(type);

        boolean hasMorePurchases = true;
        String continuationToken = null;
        // This loop has no service check of its own; it relies on checkBillingSupport having
        // confirmed a bound service just before.
        while (hasMorePurchases)
        {
            try
            {
                Bundle bundle = billingService.getPurchases(3, getInAppPackage(), ProductType.INAPP.getValue(),
                                                            continuationToken);

                ArrayList<String> purchaseData = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> purchasedSkus = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                if (purchaseData == null || purchasedSkus == null)
                {
                    Logger.warn("InAppUtil", "No purchase data returned from Google Play.");
                    return false;
                }

                continuationToken = bundle.getString("INAPP_CONTINUATION_TOKEN");

                hasMorePurchases = (continuationToken != null) && !continuationToken.isEmpty();

                for (int i = 0; i < purchaseData.size(); i++)
                {
                    String productId = purchasedSkus.get(i);
                    String data = purchaseData.get(i);
                    // A receipt whose JSON cannot be parsed throws here, which stops the restore
                    // partway, after earlier items have already been recorded.
                    String token = getPurchaseToken(data);

                    Logger.warn("InAppUtil", "Restoring: " + token + " " + data);

                    pendingCallback.getCallbackTarget().recordPurchase(productId, token);
                }
            }
            catch (RemoteException e)
            {
                throw new BillingException(
                        "There was an error while talking to Google Play to restore all products.");
            }
        }

        pendingCallback = null;

        return true;
    }

    /**
     * Logs when another action is still pending but replaces it anyway, so the earlier action's
     * success or cancel callbacks no longer run.
     */
    private static void setPendingCallback(InAppAction action)
    {
        if (pendingCallback != null)
        {
            Logger.wtf("InAppUtil",
                       "Two purchase transactions are going on at the same time.  This should not happen.  Please file a bug!");
        }

        pendingCallback = action;
    }

    /**
     * Unlike purchaseItem, this registers no pending action, so when the result comes back
     * onActivityResult finds no action and only logs.
     */
    public static void purchaseSubscription(String productId) throws BillingException
    {
        launchPurchase(ProductType.SUBS, productId);
    }

    /**
     * Throws unless the service is bound and reports support for the given type. A non-zero reply
     * is turned into its enum message; for example, 3 gives "Billing API version is not supported
     * for the type requested", while an unlisted code makes fromCode throw "Unknown billing
     * response code: N." instead.
     */
    private static void checkBillingSupport(ProductType type) throws BillingException
    {
        if (!isServiceBound())
        {
            throw new BillingException("Couldn't connect to the in-app billing service.");
        }

        int response;

        try
        {
            response = billingService.isBillingSupported(3, getInAppPackage(), type.getValue());
        }

        catch (RemoteException e)
        {
            throw new BillingException(
                    "A connection error occurred while attempting to check for billing support: " + e.getMessage(), e);
        }

        // The raw integer is compared before any mapping, so only code 0 passes.
        if (ResponseCode.RESULT_OK.getCode() != response)
        {
            throw new BillingException(ResponseCode.fromCode(response).getMessage());
        }
    }

    /**
     * The string values are the product-type arguments passed to the service calls for
     * subscriptions and one-time in-app products.
     */
    private enum ProductType
    {
        SUBS("subs"),

        INAPP("inapp");

        private final String value;

        ProductType(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }
}
