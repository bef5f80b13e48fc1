package app.definition;

import java.io.File;

import util.ServiceRegistry;
import util.StringUtils;

/**
 * A business-rule decision table that belongs to an app and is downloaded beside it. It is written
 * in an app list line as id~ruleName~ruleVersion~table~tableVersion~environment~parameters.
 */
public class AppDownloadItem {
    private String id = "";
    private String businessRuleName = "";
    private String businessRuleVersion = "";
    private String decisionTable = "";
    private String decisionTableVersion = "";
    private String environment = "";
    private String parameters = "";

    public AppDownloadItem(String spec) {
        String[] parts = StringUtils.split(spec, '~');
        String[] values = new String[7];
        for (int i = 0; i < values.length; i++) {
            values[i] = i < parts.length ? parts[i] : "";
        }
        id = values[0];
        businessRuleName = values[1];
        businessRuleVersion = values[2];
        decisionTable = values[3];
        decisionTableVersion = values[4];
        environment = values[5];
        parameters = values[6];
    }

    public String serialize() {
        return id + '~' + businessRuleName + '~' + businessRuleVersion + '~' + decisionTable + '~'
                + decisionTableVersion + '~' + environment + '~' + parameters;
    }

    public String getId() {
        return id;
    }

    public String getBusinessRuleName() {
        return businessRuleName;
    }

    public String getBusinessRuleVersion() {
        return businessRuleVersion;
    }

    public String getDecisionTable() {
        return decisionTable;
    }

    public String getDecisionTableVersion() {
        return decisionTableVersion;
    }

    public String getEnvironment() {
        return environment;
    }

    public String getParameters() {
        return parameters;
    }

    /** The item's id: UserAction matches a pending sub-app id against it. */
    public String getName() {
        return id;
    }

    /** The decision table the item names: the sub-app id that UserAction resolves to. */
    public String getValue() {
        return decisionTable;
    }

    public String getLabel() {
        return getDisplayName();
    }

    public String getDisplayName() {
        return StringUtils.isEmpty(decisionTable) ? businessRuleName : decisionTable;
    }

    /**
     * The local file the table is stored in: ruleName+tableVersion.brdt in the device directory.
     */
    public String getFileName() {
        return businessRuleName + '+' + decisionTableVersion + ".brdt";
    }

    public boolean isDownloaded() {
        return new File(ServiceRegistry.baseUrl.getUrl(), getFileName()).exists();
    }
}
