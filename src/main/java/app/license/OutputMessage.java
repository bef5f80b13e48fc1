/*
 * Packs one trace or log record into an Output request body: ten required fields in fixed order, a
 * 0x1E separator, the free-form footer and a closing 0x1E. No acknowledgement is requested.
 */
package app.license;

import java.util.Date;

import util.DateUtils;

public final class OutputMessage extends Message2 {

    public OutputMessage(CommService commService, String trace, String screen, String element, String version, String environment, String level, String where, String seq, Date date, String footer, String traceRef) {
        super(RequestCode.Output, commService, false);
        this.trace = trace;
        this.screen = screen;
        this.element = element;
        this.version = version;
        // This class keeps its own env, sent as the body's ENV field, apart from the environment
        // Message2 loads for the header.
        env = environment;
        this.where = where;
        this.seq = seq;
        // The given date is formatted once here into a 14-digit yyyyMMddHHmmss string and sent as
        // the UTC field.
        utcTime = DateUtils.formatDate(date, "yyyyMMddHHmmss");
        this.level = level;
        this.footer = footer;
        this.traceRef = traceRef;
    }

    protected String buildBody() {
        StringBuilder packedData = new StringBuilder();

        try {
            appendField("TRC", trace, packedData);
            appendField("SCR", screen, packedData);
            appendField("ELE", element, packedData);
            appendField("VER", version, packedData);
            appendField("LEV", level, packedData);
            appendField("ENV", env, packedData);
            appendField("WHI", where, packedData);
            appendField("SEQ", seq, packedData);
            appendField("UTC", utcTime, packedData);
            appendField("TREF", traceRef, packedData);
            packedData.append('\u001e');
            // The footer goes in raw, with no name^ prefix or | terminator, between the two 0x1E
            // separators.
            packedData.append(footer);
            packedData.append('\u001e');
            return packedData.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private String trace;
    private String screen;
    private String element;
    private String version;
    private String level;
    private String traceRef;
    private String footer;
    private String env;
    private String where;
    private String seq;
    private String utcTime;
}
