/*
 * Unchecked exception that ChartData throws with a localized, user-facing message for missing or
 * duplicate chart data.
 */
package app.listdata;

public class ChartException extends RuntimeException
{
    public ChartException(String message)
    {
        super(message);
    }

    @Override
    public String getLocalizedMessage()
    {
        return super.getLocalizedMessage();
    }
}
