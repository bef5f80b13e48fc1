/*
 * Unchecked exception that carries only a detail message, passed straight to RuntimeException.
 */
package app.web;

public class HttpRuntimeException extends RuntimeException {
    public HttpRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}
