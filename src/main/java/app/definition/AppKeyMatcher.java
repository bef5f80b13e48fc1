package app.definition;

import util.StringUtils;

/**
 * Matches an app against a user's startup or log-off app key: id+promotion+environment, where
 * promotion and environment may be left out.
 */
public class AppKeyMatcher {
    private final String appId;
    private final String promoLevel;
    private final String environment;

    private AppKeyMatcher(String appId, String promoLevel, String environment) {
        this.appId = appId;
        this.promoLevel = promoLevel;
        this.environment = environment;
    }

    /** Returns null for an empty key. */
    public static AppKeyMatcher fromKey(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        String[] parts = StringUtils.split(key, '+');
        return new AppKeyMatcher(parts[0], parts.length > 1 ? parts[1] : "", parts.length > 2 ? parts[2] : "");
    }

    public boolean matches(AppInfo app) {
        return app.getAppId().equalsIgnoreCase(appId)
                && (promoLevel.length() == 0 || promoLevel.equalsIgnoreCase(app.getPromoLevel()))
                && (environment.length() == 0 || environment.equalsIgnoreCase(app.getEnvironment()));
    }
}
