package app.definition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import app.cache.RepositoryFile;
import flow.UserAction;
import util.StringUtils;

/**
 * One app of the user's app list. The server's GetAppList reply and the cached AppList.txt hold
 * one app per line, as tab-separated key=value fields (see serialize()).
 */
public class AppInfo {
    /** Orders apps by display name, ignoring case. */
    public static final Comparator<AppInfo> SORT_ORDER = new Comparator<AppInfo>() {
        @Override
        public int compare(AppInfo a, AppInfo b) {
            return a.getName().toLowerCase(Locale.US).compareTo(b.getName().toLowerCase(Locale.US));
        }
    };
    public static final Comparator<AppInfo> comparator = SORT_ORDER;

    public RepositoryFile icon;
    public RepositoryFile iconFile;

    private String appId = "";
    private String name = "";
    private String kind = "";
    private String version = "";
    private String appVersion = "";
    private String description = "";
    private String environment = "";
    private String promoLevel = "";
    private boolean enabled = true;
    private String fileName = "";
    private String configName = "";
    private String configVersion = "";
    private String configValuesFile = "";
    private String iconName = "";
    private String customerId = "";
    private String appKey = "";
    private String prefix = "";
    private String suffix = "";
    private String details = "";
    private String startAction = "";
    private Map<String, String> startParameters = new HashMap<String, String>();
    private Map<String, String> params = new HashMap<String, String>();
    private String notificationId = "";
    private ArrayList<AppDownloadItem> downloadItems = new ArrayList<AppDownloadItem>();
    private boolean stale;
    private boolean configStale;
    private boolean decisionsStale;
    private boolean local;

    /**
     * Parses one app list line written by serialize().
     */
    public AppInfo(String line) {
        for (String field : StringUtils.split(line, '\t')) {
            int eq = field.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = field.substring(0, eq);
            String value = field.substring(eq + 1);
            if (key.equals("id")) appId = value;
            else if (key.equals("name")) name = value;
            else if (key.equals("kind")) kind = value;
            else if (key.equals("ver")) version = value;
            else if (key.equals("appver")) appVersion = value;
            else if (key.equals("desc")) description = value;
            else if (key.equals("env")) environment = value;
            else if (key.equals("promo")) promoLevel = value;
            else if (key.equals("enabled")) enabled = UserAction.parseYesNo(value, true);
            else if (key.equals("file")) fileName = value;
            else if (key.equals("cfg")) configName = value;
            else if (key.equals("cfgver")) configVersion = value;
            else if (key.equals("cfgfile")) configValuesFile = value;
            else if (key.equals("icon")) iconName = value;
            else if (key.equals("cust")) customerId = value;
            else if (key.equals("key")) appKey = value;
            else if (key.equals("prefix")) prefix = value;
            else if (key.equals("suffix")) suffix = value;
            else if (key.equals("details")) details = value;
            else if (key.equals("start")) startAction = value;
            else if (key.equals("startprm")) startParameters = parseParams(value);
            else if (key.equals("stale")) stale = UserAction.parseYesNo(value, false);
            else if (key.equals("brdt")) {
                for (String spec : StringUtils.split(value, ';')) {
                    if (spec.length() > 0) {
                        downloadItems.add(new AppDownloadItem(spec));
                    }
                }
            }
        }
        if (StringUtils.isEmpty(name)) {
            name = appId;
        }
    }

    /**
     * The older cached list: name, version parts, enabled and shared flags.
     */
    public AppInfo(String name, String majver, String minver, String rev, String build, String isEnabled, String isShared) {
        this.appId = name == null ? "" : name;
        this.name = this.appId;
        this.version = majver + "." + minver + "." + rev + "." + build;
        this.enabled = UserAction.parseYesNo(isEnabled, true);
    }

    /**
     * An app named by id, promotion level and environment, e.g. from a notification or a launch
     * intent; paramData holds its parameters as name=value pairs separated by ';'.
     */
    public AppInfo(String appId, String promoLevel, String environment, String paramData) {
        this.appId = appId == null ? "" : appId;
        this.name = this.appId;
        this.promoLevel = promoLevel == null ? "" : promoLevel;
        this.environment = environment == null ? "" : environment;
        if (!StringUtils.isEmpty(paramData)) {
            params = parseParams(paramData);
        }
    }

    private static Map<String, String> parseParams(String data) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            for (String pair : UserAction.splitQuoted(data, ';')) {
                ArrayList<String> parts = UserAction.splitQuoted(pair, '=');
                if (parts.size() == 2) {
                    result.put(parts.get(0), UserAction.unquote(parts.get(1)));
                }
            }
        } catch (Exception e) {
            // An unbalanced quote leaves the pairs read so far.
        }
        return result;
    }

    private static String joinParams(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append('=').append(UserAction.quote(e.getValue()));
        }
        return sb.toString();
    }

    private static void put(StringBuilder sb, String key, String value) {
        if (!StringUtils.isEmpty(value)) {
            if (sb.length() > 0) sb.append('\t');
            sb.append(key).append('=').append(value);
        }
    }

    /**
     * One line, read back by AppInfo(String).
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        put(sb, "id", appId);
        put(sb, "name", name);
        put(sb, "kind", kind);
        put(sb, "ver", version);
        put(sb, "appver", appVersion);
        put(sb, "desc", description);
        put(sb, "env", environment);
        put(sb, "promo", promoLevel);
        put(sb, "enabled", enabled ? "Y" : "N");
        put(sb, "file", fileName);
        put(sb, "cfg", configName);
        put(sb, "cfgver", configVersion);
        put(sb, "cfgfile", configValuesFile);
        put(sb, "icon", iconName);
        put(sb, "cust", customerId);
        put(sb, "key", appKey);
        put(sb, "prefix", prefix);
        put(sb, "suffix", suffix);
        put(sb, "details", details);
        put(sb, "start", startAction);
        put(sb, "startprm", joinParams(startParameters));
        put(sb, "stale", stale ? "Y" : "");
        StringBuilder items = new StringBuilder();
        for (AppDownloadItem item : downloadItems) {
            if (items.length() > 0) items.append(';');
            items.append(item.serialize());
        }
        put(sb, "brdt", items.toString());
        return sb.toString();
    }

    public String getAppId() { return appId; }
    public String getId() { return appId; }
    public String getScriptId() { return appId; }
    public String getName() { return name; }
    public String getAppName() { return name; }
    public String getKind() { return kind; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getAppVersion() { return appVersion; }
    public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
    public String getDescription() { return StringUtils.isEmpty(description) ? name : description; }
    public String getEnvironment() { return environment; }
    public String getPromoLevel() { return promoLevel; }
    public boolean isEnabled() { return enabled; }
    public String getConfigName() { return configName; }
    public boolean hasConfig() { return !StringUtils.isEmpty(configName); }
    public boolean isConfigurable() { return hasConfig(); }
    public String getConfigVersion() { return configVersion; }
    public void setConfigVersion(String configVersion) { this.configVersion = configVersion; }
    public String getConfigValuesFile() { return configValuesFile; }
    public String getIconName() { return iconName; }
    public String getCustomerId() { return customerId; }
    public String getAppKey() { return appKey; }
    public String getPrefix() { return prefix; }
    public String getSuffix() { return suffix; }
    public String getDetails() { return details; }
    public String getStartAction() { return startAction; }
    public void setStartAction(String startAction) { this.startAction = startAction; }
    public Map<String, String> getStartParameters() { return startParameters; }
    public void setStartParameters(Map<String, String> startParameters) { this.startParameters = startParameters; }
    public Map<String, String> getParams() { return params; }
    public void setParams(Map<String, String> params) { this.params = params; }
    public void setParameters(Map<String, String> params) { setParams(params); }
    public String getNotificationId() { return notificationId; }
    public void setNotificationId(String notificationId) { this.notificationId = notificationId; }
    public void setLocal(boolean local) { this.local = local; }

    /** Clears the pending start action (any active prompt) to the given value. */
    public void clearValue(String value) { this.startAction = value; }

    /**
     * Identifies the app and its build: id+promotion+environment+version, the stem of its device
     * file name.
     */
    public String getKey() {
        return appId + '+' + promoLevel + '+' + environment + '+' + version;
    }

    public String getDeviceFile() {
        return getKey() + ".device";
    }

    public String getFileName() {
        return StringUtils.isEmpty(fileName) ? getDeviceFile() : fileName;
    }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public ArrayList<AppDownloadItem> getDownloadItems() { return downloadItems; }
    public ArrayList<AppDownloadItem> getBrdtFiles() { return downloadItems; }
    public ArrayList<AppDownloadItem> getItems() { return downloadItems; }

    public AppDownloadItem findItem(String id) {
        for (AppDownloadItem item : downloadItems) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    public boolean isStale() { return stale; }
    public boolean isStatLeEnabled() { return stale; }
    public void setStale(boolean stale) { this.stale = stale; }
    public boolean isUpToDate() { return !stale; }
    public boolean isConfigStale() { return configStale; }
    public void setConfigStale(boolean configStale) { this.configStale = configStale; }
    public boolean isDecisionsStale() { return decisionsStale; }
    public void setDecisionsStale(boolean decisionsStale) { this.decisionsStale = decisionsStale; }
}
