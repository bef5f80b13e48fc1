/*
 * Reads the SKU from the "productid" attribute after merging attributes, then either hands this
 * action to InAppBilling.purchaseItem or consumes an owned purchase. With no SKU it logs and
 * completes at once. Otherwise it completes on the callback target right after the request, not
 * when billing finishes.
 */
package app.action;

import com.obsavio.android.container.WireContainer;

import app.util2.Logger;

import billing.BillingException;
import billing.InAppBilling;

import java.util.Map;

/**
 * The <code>&lt;purchase&gt;</code> tag.
 * 
 * Allows users to make In-App Purchases.
 */
public class PurchaseAction extends InAppAction {

	/**
	 * Store the purchase's SKU
	 */
	private String productId = null;
	
	private String testMode = null;

	public PurchaseAction(ActionManager anActionManager, Action pa, Map<String,String> ps) {
		super(anActionManager, pa, ps);
	}
	
	/**
	 * Gets the stored receipt for the SKU, then its token, and consumes it. It then blanks the SKU
	 * and "<sku>-installed" root attributes and runs the success action. A BillingException from
	 * any step runs the cancel action instead.
	 */
	private void consumePurchase(String productId, WireContainer dp) {
		try {
			String receipt = InAppBilling.getPurchaseReceipt(productId);
			
			if (receipt == null) {
				throw new BillingException(String.format("Tried to consume a product (%s) that hadn't been purchased.", productId));
			}
			
			String token = InAppBilling.getPurchaseToken(receipt);
			
			InAppBilling.consumePurchase(token);
			
			dp.setRootAttribute(productId, "");
			dp.setRootAttribute(productId + "-installed", "");
			
			runSuccessAction(dp);
			
		} catch(BillingException be) {
			Logger.warnFormat("Purchase", "Error consuming a purchase: %s.", be.getMessage());
			runCancelAction(dp);
		}
	}

	@Override
	public void execute(WireContainer wc) {
		// These are set first because mergeAttributes starts from the container when no input
		// container is set.
		setContainer(wc);
		setCallbackTarget(wc);
	
		mergeAttributes();
		
		productId = getProperty("productid");
		testMode = null;
		
		Logger.info("Purchase", "Purchase action running.");
		
		if (productId == null) {
			logMessage("Product ID was not specified.  Please pass a SKU in the 'productid' attribute of the <purchase> tag.");
			complete(getCallbackTarget());
			return;
		}
		
		try
		{
			if ("onlyfortesting".equals(testMode)) {
				// Consume the purchase
				consumePurchase(productId, wc);
				
				// Let user code know it worked by calling any defined onsuccess action
			} else {
				// Launch the billing purchase screen
				InAppBilling.purchaseItem(this);
			}								
		} catch(BillingException e)
		{
			logMessage(e.getMessage());
		}
		
		complete(getCallbackTarget());
	}

	/**
	 * @return the productId
	 */
	public String getProductId() {
		return productId;
	}
}
