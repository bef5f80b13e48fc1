/*
 * Loads org units from the OrgUnit.dat cache, whose download and storage come from the base class
 * using the request codes passed to super. parseLines first passes the input to decodeLines. It
 * then sends an optional "DT:<value>" from the first "~" part of the first line to setData. Each
 * later line that starts with "OrgUnit" becomes an OrgUnit keyed by its id. orgUnits starts null
 * and only resetState creates it, so resetState must run before parseLines.
 */
package app.cache;

import java.util.Hashtable;
import app.license.RequestCode;
import session.ClientSession;
import util.StringUtils;

/** A persistent file cache that manages the download and storage of OrgUnit data. */
public final class OrgUnitFile extends AbstractFileCache {
    private Hashtable<String, OrgUnit> orgUnits;

    public OrgUnitFile(ClientSession session) {
        super("OrgUnit.dat", RequestCode.GetOrgUnitFileDateTime, false, RequestCode.GetOrgUnitFile, true, session);
    }

    /**
     * Items from index 2 on are gateways, after the "OrgUnit" tag and the id. Each gateway is a
     * list of ";"-separated key:value pairs, so "env:live;payMeth:card" gives a gateway stored
     * under "live". Unknown keys are ignored, and a later gateway with the same environment
     * replaces an earlier one.
     */
    private static Hashtable<String, GatewaySettings> parseGateways(String[] items) {
        Hashtable<String, GatewaySettings> gateways = new Hashtable<String, GatewaySettings>();
        String[] a = new String[2];
        for (int i = 2; i < items.length; i++) {
            String[] elements = StringUtils.split(items[i], ';');
            GatewaySettings settings = new GatewaySettings();
            for (int j = 0; j < elements.length; j++) {
                if (StringUtils.splitInto(elements[j], ':', a) == 2) {
                    if ("env".equals(a[0])) settings.environment = a[1];
                    else if ("payRecip".equals(a[0])) settings.paymentRecipient = a[1];
                    else if ("apiUName".equals(a[0])) settings.apiUserName = a[1];
                    else if ("apiPass".equals(a[0])) settings.apiPassword = a[1];
                    else if ("apiSign".equals(a[0])) settings.apiSignature = a[1];
                    else if ("payMeth".equals(a[0])) settings.paymentMethod = a[1];
                    else if ("gatewaymode".equals(a[0])) settings.gatewayMode = a[1];
                }
            }
            gateways.put(settings.environment, settings);
        }
        return gateways;
    }

    /**
     * Needs items[1] in the form "id:<value>", otherwise it returns null and the caller drops the
     * line.
     */
    private static OrgUnit parseOrgUnit(String[] items) {
        String[] elements = StringUtils.split(items[1], ':');
        if (elements.length >= 2 && "id".equals(elements[0])) {
            OrgUnit orgUnit = new OrgUnit();
            orgUnit.orgUnitId = elements[1];
            orgUnit.gateways = parseGateways(items);
            return orgUnit;
        }
        return null;
    }

    @Override
    protected void resetState() {
        if (orgUnits == null) orgUnits = new Hashtable<String, OrgUnit>();
        else orgUnits.clear();
    }

    @Override
    protected void parseLines(String[] input) {
        decodeLines(input);
        if (input.length > 0) {
            String[] a = StringUtils.split(input[0], '~');
            String[] b = new String[2];
            if (a.length > 0 && StringUtils.splitInto(a[0], ':', b) == 2 && "DT".equals(b[0]))
                setData(b[1]);
            // Starts at 1 because the first line carries only the date header; a later unit with
            // the same id replaces an earlier one.
            for (int i = 1; i < input.length; i++) {
                a = StringUtils.split(input[i], ',');
                if (a.length > 0 && "OrgUnit".equals(a[0])) {
                    OrgUnit unit = parseOrgUnit(a);
                    if (unit != null) orgUnits.put(unit.orgUnitId, unit);
                }
            }
        }
    }

}
