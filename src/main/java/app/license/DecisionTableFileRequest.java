/*
 * Requests a decision table file for one business rule, identified by rule name, parameters,
 * environment and two versions. buildBody writes these as BRN, PRM, ENV, BRV and DTV, in that
 * fixed order, with no trailing record separator.
 */
package app.license;

public class DecisionTableFileRequest extends Message2 {
    private String businessRuleName;
    private String parameters;
    private String environment;
    private String decisionTableVersion;
    private String businessRuleVersion;

    /**
     * The constructor takes businessRuleVersion before decisionTableVersion, matching the
     * BRV-then-DTV order of the body, so callers must not swap them.
     */
    public DecisionTableFileRequest(CommService messageCode, String businessRuleName, String parameters, String environment, String businessRuleVersion, String decisionTableVersion) {
        super(RequestCode.GetDecisionTableFile, messageCode, true);
        this.businessRuleName = businessRuleName;
        this.parameters = parameters;
        this.environment = environment;
        this.businessRuleVersion = businessRuleVersion;
        this.decisionTableVersion = decisionTableVersion;
    }

    @Override
    protected String buildBody() {
        StringBuilder message = new StringBuilder();

        appendField("BRN", businessRuleName, message);
        appendField("PRM", parameters, message);
        appendField("ENV", environment, message);
        appendField("BRV", businessRuleVersion, message);
        appendField("DTV", decisionTableVersion, message);
        return message.toString();
    }
}
