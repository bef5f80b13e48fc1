package app.license;

/**
 * Request with no body fields. It uses the base constructor that also takes a compress flag.
 */
public final class EmptyRequest extends Message2 {
    public EmptyRequest(RequestCode session, boolean compress, CommService messageCode) {
        super(session, compress, messageCode, false);
    }

    @Override
    protected String buildBody() {
        // Null body, not an empty string.
        return null;
    }
}
