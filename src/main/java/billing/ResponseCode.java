/*
 * Maps the integer result codes returned by the Google Play billing service to constants with
 * readable messages. fromBundle reads the code from a result bundle and fromCode takes it
 * directly; both scan the constants in order and throw BillingException for a code not listed,
 * such as 2. matchesCode compares two constants by code and treats null as no match.
 */
package billing;

import android.os.Bundle;

public enum ResponseCode
{
    RESULT_OK(0, "Success!"),
    RESULT_USER_CANCELED(1, "User pressed back or canceled a dialog."),
    RESULT_BILLING_UNAVAILABLE(3, "Billing API version is not supported for the type requested"),
    RESULT_ITEM_UNAVAILABLE(4, "Requested product is not available for purchase."),
    RESULT_DEVELOPER_ERROR(5,
            "Invalid arguments provided to the API. This error can also indicate that the application was not correctly signed or properly set up for In-app Billing in Google Play, or does not have the necessary permissions in its manifest."),
    RESULT_ERROR(6, "Fatal error during the API action."),
    RESULT_ITEM_ALREADY_OWNED(7, "Failure to purchase since item is already owned.");

    private final int responseCode;
    private final String message;

    ResponseCode(int responseCode, String message)
    {
        this.responseCode = responseCode;
        this.message = message;
    }

    public static ResponseCode fromBundle(Bundle bundle) throws BillingException
    {
        // Bundle.getInt returns 0 when the key is absent, so a bundle without "RESPONSE_CODE" maps
        // to RESULT_OK here.
        int responseCode = bundle.getInt("RESPONSE_CODE");

        for (ResponseCode c : values())
        {
            if (c.getCode() == responseCode)
            {
                return c;
            }
        }

        throw new BillingException("Unknown error condition returned from Google Play.");
    }

    public static ResponseCode fromCode(int code) throws BillingException
    {
        for (ResponseCode c : values())
        {
            if (c.getCode() == code)
            {
                return c;
            }
        }

        throw new BillingException("Unknown billing response code: " + code + ".");
    }

    /**
     * Compares the numeric codes and returns false for null, so callers can pass a possibly null
     * result without checking it first.
     */
    public boolean matchesCode(ResponseCode code)
    {
        return code != null && code.responseCode == responseCode;
    }

    public int getCode()
    {
        return responseCode;
    }

    public String getMessage()
    {
        return message;
    }
}
