/*
 * Holds an org unit id and its gateway settings keyed by environment.
 */
package app.cache;

import java.util.Hashtable;

public class OrgUnit {
    public String orgUnitId = "";
    public Hashtable<String, GatewaySettings> gateways = null;
}
