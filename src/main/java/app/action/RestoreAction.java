/*
 * Restores earlier in-app purchases through InAppBilling. It then runs the inherited success
 * action if restorePurchases returned true, or the cancel action if it returned false.
 */
package app.action;

import com.obsavio.android.container.WireContainer;

import app.util2.Logger;
import billing.BillingException;
import billing.InAppBilling;

import java.util.Map;

public class RestoreAction extends InAppAction {
    private String productId;


    public RestoreAction(ActionManager actionManager, Action parent, Map<String, String> parameters) {
        super(actionManager, parent, parameters);
    }

    @Override
    public void execute(WireContainer containter) {
        setCallbackTarget(containter);
        setContainer(containter);

        Logger.info("Restore", "Restore action running.");

        // Store attributes as variables.
        this.mergeAttributes();

        // Validate the product ID.
        this.productId = getProperty("productid");

        // Without a 'productid' attribute, read after mergeAttributes, the action logs and
        // completes without contacting billing.
        if (this.productId == null) {
            this.logMessage("Product ID was not specified.  Please pass a SKU in the 'productid' attribute of the <purchase> tag.");
            this.complete(containter);
            return;
        }

        try {
            if (InAppBilling.restorePurchases(this))
                runSuccessAction(containter);
            else
                runCancelAction(containter);
        } catch (BillingException e) {
            // A BillingException runs neither the success nor the cancel action; it is only logged
            // before the shared complete call below.
            this.logMessage(e.getMessage());
        }

        this.complete(containter);
    }
}
