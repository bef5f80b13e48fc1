/*
 * Checked exception carrying billing failures, with or without an underlying cause.
 */
package billing;

public class BillingException extends Exception
{

    public BillingException(String message, Exception ex)
    {
        super(message, ex);
    }

    public BillingException(String message)
    {
        super(message);
    }
}
