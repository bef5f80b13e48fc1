/*
 * Checked exception that HttpConnection.retry() throws when a connection may not be retried.
 */
package app.web;

public class RetryException extends Exception {
    public RetryException(String detailMessage) {
        super(detailMessage);
    }
}
