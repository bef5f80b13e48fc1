package app.license;

/**
 * Supplies the identity fields that Message2.loadSession writes into every request header.
 */
public interface CommService {
    String getAuthToken();

    String getOktaToken();

    String getUserName();

    String getDeviceName();

    String getEnvironment();

    String getDeviceVersion();

    String getOrgUnit();

    String getLanguage();
}
