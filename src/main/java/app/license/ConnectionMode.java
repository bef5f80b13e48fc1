/*
 * Maps each device connection mode to two strings: a label, which Message2 writes into the LIC
 * header field, and a protocol name. Both lookups scan the constants in declaration order and
 * compare case-insensitively.
 */
package app.license;

public enum ConnectionMode {
    None("None", "DeviceNone"),
    Full("Full", "DeviceFull"),
    Casual("Casual", "DeviceCasualConnections");

    /**
     * Returns null when nothing matches, including for a null label, since equalsIgnoreCase(null)
     * is false; "full" yields Full.
     */
    public static ConnectionMode fromLabel(String label) {
        ConnectionMode mode = null;
        ConnectionMode[] values;
        int length = (values = ConnectionMode.values()).length;
        for (int i = 0; i < length; i++) {
            ConnectionMode mode2 = values[i];
            if (mode2.label.equalsIgnoreCase(label)) {
                mode = mode2;
                break;
            }
        }

        return mode;
    }

    /**
     * Unlike fromLabel, falls back to the caller's second argument instead of null;
     * "devicecasualconnections" yields Casual.
     */
    public static ConnectionMode fromProtocolName(String param, ConnectionMode returnList) {
        ConnectionMode[] values;
        int length = (values = ConnectionMode.values()).length;
        for (int i = 0; i < length; i++) {
            ConnectionMode mode2 = values[i];
            if (mode2.protocolName.equalsIgnoreCase(param)) {
                returnList = mode2;
                break;
            }
        }

        return returnList;
    }

    ConnectionMode(String label, String name) {
        this.label = label;
        this.protocolName = name;
    }

    public String getLabel() {
        return label;
    }

    private String label;
    private String protocolName;
}
