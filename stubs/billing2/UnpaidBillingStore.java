// Stand-in for the app store's in-app billing service: it knows the products it is given, owns
// no purchases and takes no payment, so every purchase answers unpaid.
package billing2;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingStore extends InAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR = 6;

    private final Set<String> products = new LinkedHashSet<>();

    public UnpaidBillingStore(String... productIds) {
        attachInterface(this, "com.android.vending.billing.IInAppBillingService");
        for (String id : productIds)
            products.add(id);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle query) {
        Bundle answer = new Bundle();
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> asked = query == null ? null : query.getStringArrayList("ITEM_ID_LIST");
        if (asked != null) {
            for (String id : asked) {
                if (!products.contains(id))
                    continue;
                try {
                    details.add(new JSONObject().put("productId", id).put("type", type).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    /** Nothing is ever bought here. */
    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    /** No payment can be made: a known product answers canceled, an unknown one unavailable. */
    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String productId, String type, String payload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", products.contains(productId) ? RESULT_USER_CANCELED : RESULT_ITEM_UNAVAILABLE);
        return answer;
    }

    /** There is no purchase to consume. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ERROR;
    }
}
