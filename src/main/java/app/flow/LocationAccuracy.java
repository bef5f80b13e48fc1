package app.flow;

import util.NumberUtils;

/**
 * LocationAccuracy defines the allowed values of the location accuracy property.
 */
public enum LocationAccuracy {

    /**
     * The largest valid location accuracy; any location information is sufficient.
     */
    Any(4, Float.MAX_VALUE),

    /**
     * Low location accuracy, within 500 meters.
     */
    Low_500Meters(3, 500),

    /**
     * Medium location accuracy, within 100 meters.
     * <p/>
     * This is the default value.
     */
    Medium_100Meters(2, 100),

    /**
     * The smallest valid location accuracy, within 20 meters.
     */
    High_20Meters(1, 20);

    /**
     * Codes run from 1 (finest, 20 m) to 4 (coarsest, any distance).
     */
    private int code;
    private float meters;

    private LocationAccuracy(int code, float meters) {
        this.code = code;
        this.meters = meters;
    }

    /**
     * Returns the default location accuracy, which is LocationAccuracy.Medium_100Meters.
     *
     * @return The value of LocationAccuracy.Medium_100Meters.
     */
    static LocationAccuracy getDefault() {
        return LocationAccuracy.Medium_100Meters;
    }

    /**
     * Retrieves the location accuracy represented by the specified code.
     * <p/>
     * If the specified code cannot be parsed, the code of the default location accuracy is used.
     * If no location accuracy has the code, null is returned.
     *
     * @param accuracyCode The string value of the accuracy precision code.
     * @return The value of LocationAccuracy identified by the specified accuracy precision code.
     */
    static LocationAccuracy fromCodeString(String accuracyCode) {
        // A string that is not a number falls back to code 2, so "abc" gives Medium_100Meters. A
        // number that matches no code, such as "7", gives null.
        int code = NumberUtils.parseIntOrDefault(accuracyCode, getDefault().code);
        for (LocationAccuracy candiate : values()) {
            if (candiate.code == code) {
                return candiate;
            }
        }
        return null;
    }

    /**
     * The radius, in meters, of the location accuracy precision denoted by the enum value.
     *
     * @return The radius, in meters, of the location accuracy precision denoted by the enum value.
     */
    public float getMeters() {
        return this.meters;
    }
}
