package app.cache;

/**
 * Payment gateway settings of an organisation unit for one environment, as the org unit file
 * lists them.
 */
public class GatewaySettings {
    public String environment;
    public String paymentRecipient;
    public String apiUserName;
    public String apiPassword;
    public String apiSignature;
    public String paymentMethod;
    public String gatewayMode;
}
