/*
 * Starts a subscription purchase through InAppBilling for the SKU in `productid`. A missing SKU or
 * a BillingException is logged rather than thrown, and the action completes once the purchase call
 * returns or fails that way.
 */
package app.action;

import billing.BillingException;
import billing.InAppBilling;
import app.util2.Logger;
import com.obsavio.android.container.WireContainer;

import java.util.Map;

public class SubscribeAction extends InAppAction {
	private String productId = null;

	public SubscribeAction(ActionManager actionManager, Action parent, Map<String, String> properties) {
		super(actionManager, parent, properties);
	}

	@Override
	public void execute(final WireContainer activeContainer) {
		setCallbackTarget(activeContainer);

		Logger.info("Subscribe", "Subscribe action running.");
		mergeAttributes();
		productId = getProperty("productid");

		// A missing SKU is reported and completes the action without contacting billing.
		if (productId == null) {
			logMessage("Product ID was not specified.  Plase pass a SKU in the 'productid' attribute of the <subscribe> tag.");
			complete(activeContainer);
			return;
		}

		try {
			InAppBilling.purchaseSubscription(productId);
		}
		catch (BillingException e) {
			logError("There was an error communicating with the Google Play API: " + e.getMessage(), e);
		}

		complete(activeContainer);
	}
}
