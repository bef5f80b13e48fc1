/*
 * Holds three fixed integer resource identifiers as compile-time constants.
 */
package app.resources;

// Resource ids.
public final class ResourceIds {
    public static final int RES_ID_PRIMARY = 0x7F0901B1;
    public static final int RES_ID_SECONDARY = 0x7F0902E1;
    public static final int RES_ID_TERTIARY = 0x7F090396;
}
