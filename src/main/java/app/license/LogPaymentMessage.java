/*
 * Sends one payment transaction under LogPaymentTransaction with an acknowledgement requested.
 * PaymentData holds the transaction's values as strings, and buildBody flattens them into
 * name^value| pairs in a fixed order ending in the 0x1E record separator. Only tranId is required;
 * every other field is left out when null or empty. If anything throws while building, buildBody
 * returns null and serialize then sends the header alone with LEN^0.
 */
package app.license;

public final class LogPaymentMessage extends Message2 {

    public LogPaymentMessage(CommService appController, PaymentData data) {
        super(RequestCode.LogPaymentTransaction, appController, true);
        paymentData = data;
    }

    protected String buildBody() {
        StringBuilder buffer = new StringBuilder();

        try {
            // tranId is written even when null or empty, as "tranId^|", so the body always starts
            // with it.
            appendField("tranId", paymentData.transactionId, buffer);
            // With false as the required flag these fields vanish when empty: a payment with only
            // tranId "T1" and amount "5.00" gives tranId^T1|amnt^5.00| before the separator.
            appendValue("tranTs", paymentData.transactionTime, false, buffer);
            appendValue("recid", paymentData.recordId, false, buffer);
            // Key casing is mixed, with RECEIVEREMAIL and ADDRESSSTATUS upper-case beside lower-
            // and camel-case names, and each key goes out exactly as written.
            appendValue("RECEIVEREMAIL", paymentData.receiverEmail, false, buffer);
            appendValue("payid", paymentData.paymentId, false, buffer);
            appendValue("paystatus", paymentData.paymentStatus, false, buffer);
            appendValue("paytype", paymentData.paymentType, false, buffer);
            appendValue("fname", paymentData.firstName, false, buffer);
            appendValue("lname", paymentData.lastName, false, buffer);
            appendValue("addOwner", paymentData.addOwner, false, buffer);
            appendValue("ADDRESSSTATUS", paymentData.addressStatus, false, buffer);
            appendValue("amnt", paymentData.amount, false, buffer);
            appendValue("feeamnt", paymentData.feeAmount, false, buffer);
            appendValue("currcode", paymentData.currencyCode, false, buffer);
            appendValue("cntryCode", paymentData.countryCode, false, buffer);
            appendValue("transtype", paymentData.transactionType, false, buffer);
            appendValue("merName", paymentData.merchantName, false, buffer);
            appendValue("iPurch", paymentData.itemPurchased, false, buffer);
            appendValue("pydesc", paymentData.paymentDescription, false, buffer);
            appendValue("preTax", paymentData.preTax, false, buffer);
            appendValue("pendReas", paymentData.pendingReason, false, buffer);
            appendValue("salestax", paymentData.salesTax, false, buffer);
            // 0x1E closes the body, matching the separator writeHeader puts after the header.
            buffer.append('\u001e');
            return buffer.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Set once in the constructor and only read by buildBody, so serializing the same message
     * twice yields the same body.
     */
    private PaymentData paymentData;

    /**
     * Holder for one payment's values, all kept as preformatted strings and set only in the
     * constructor; the outer class reads the private fields directly, which Java allows for nested
     * classes.
     */
    public final static class PaymentData {

        /**
         * The twenty-two parameters follow a different order from the wire order in buildBody, so
         * callers must match values to these names rather than to the body layout.
         */
        public PaymentData(String recordId,
                           String receiverEmail,
                           String currencyCode,
                           String amount,
                           String paymentId,
                           String firstName,
                           String lastName,
                           String transactionId,
                           String transactionType,
                           String transactionTime,
                           String feeAmount,
                           String salesTax,
                           String countryCode,
                           String addOwner,
                           String addressStatus,
                           String paymentStatus,
                           String paymentType,
                           String pendingReason,
                           String merchantName,
                           String itemPurchased,
                           String paymentDescription,
                           String preTax) {
            this.recordId = recordId;
            this.receiverEmail = receiverEmail;
            this.currencyCode = currencyCode;
            this.amount = amount;
            this.paymentId = paymentId;
            this.firstName = firstName;
            this.lastName = lastName;
            this.transactionId = transactionId;
            this.transactionType = transactionType;
            this.transactionTime = transactionTime;
            this.feeAmount = feeAmount;
            this.salesTax = salesTax;
            this.countryCode = countryCode;
            this.addOwner = addOwner;
            this.addressStatus = addressStatus;
            this.paymentStatus = paymentStatus;
            this.paymentType = paymentType;
            this.pendingReason = pendingReason;
            this.merchantName = merchantName;
            this.itemPurchased = itemPurchased;
            this.paymentDescription = paymentDescription;
            this.preTax = preTax;
        }

        private String recordId;
        private String receiverEmail;
        private String currencyCode;
        private String amount;
        private String paymentId;
        private String firstName;
        private String lastName;
        private String transactionId;
        private String transactionType;
        private String transactionTime;
        private String salesTax;
        private String feeAmount;
        private String countryCode;
        private String addOwner;
        private String addressStatus;
        private String paymentStatus;
        private String paymentType;
        private String pendingReason;
        private String merchantName;
        private String itemPurchased;
        private String paymentDescription;
        private String preTax;
    }
}
