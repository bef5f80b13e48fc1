/*
 * Builds a help URL lookup request around the caller's url string.
 */
package app.license;

public class HelpUrlRequest extends Message2 {
    private String url;

    public HelpUrlRequest(CommService messageCode, String url) {
        // Uses the two-argument base constructor, which takes no extra boolean.
        super(RequestCode.GetHelpURL, messageCode);
        this.url = url;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();
        message.append("URL");
        appendField("URL", url, message);

        return message.toString();
    }
}
