/*
 * Builds a function-call request: a header record of tagged fields for environment, screen,
 * version, parameters, element, the two timestamps, trace and template reference, then the
 * caller's body as a second record. Both records end with the record separator, and any exception
 * while building makes buildBody return null.
 */
package app.license;

public final class FunctionCallRequest extends Message2 {
    private String environment;
    private String screen;
    private String version;
    private String parameters;
    private String element;
    private String trace;
    private String utcTime;
    private String functionCallUtc;
    private String body;
    private String templateRef;

    /**
     * Both timestamps arrive as already formatted strings; no date formatting happens here.
     */
    public FunctionCallRequest(CommService messageCode, String environment, String screen, String version, String parameters, String element, String trace, String utcTime, String functionCallUtc, String body, String templateRef) {
        super(RequestCode.FunctionCall, messageCode, true);
        this.environment = environment;
        this.screen = screen;
        this.version = version;
        this.parameters = parameters;
        this.element = element;
        this.trace = trace;
        this.utcTime = utcTime;
        this.functionCallUtc = functionCallUtc;
        this.body = body;
        this.templateRef = templateRef;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        try {
            appendField("ENV", environment, message);
            appendField("SCR", screen, message);
            appendField("VER", version, message);
            appendField("PRM", parameters, message);
            appendField("ELEM", element, message);
            appendField("UTCT", utcTime, message);
            appendField("FCLOCT", functionCallUtc, message);
            // Trace is written after the timestamps, even though the constructor takes it before
            // them.
            appendField("TRAG", trace, message);
            appendField("TREF", templateRef, message);
            message.append('\u001e');
            // The body is appended as is, without a field tag, so it forms its own record.
            message.append(body);
            message.append('\u001e');
        } catch (Exception exception) {
            return null;
        }

        return message.toString();
    }
}
