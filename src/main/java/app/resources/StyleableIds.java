/*
 * Holds arrays of attribute identifiers and index constants that select positions within those
 * arrays, all as compile-time constants.
 */
package app.resources;

// Styleable attribute arrays and attribute indices.
public final class StyleableIds {
    /**
     * These are positions within an array, not attribute ids. Reordering an array changes which
     * attribute each index selects.
     */
    public static final int INDEX_ZERO = 0x00000000;
    public static final int INDEX_ONE = 0x00000001;
    public static final int INDEX_TWO = 0x00000002;
    public static final int INDEX_ALT_ZERO = 0x00000000;
    public static final int INDEX_ALT_ONE = 0x00000001;
    /**
     * Three entries, so valid indices here run from 0 to 2.
     */
    public static final int[] ATTRS_GROUP_A = {
        0x010101A5,
        0x0101031F,
        0x7F040033
    };
    /**
     * Six consecutive ids, reachable by indices 0 to 5.
     */
    public static final int[] ATTRS_GROUP_B = {
        0x7F0401A6,
        0x7F0401A7,
        0x7F0401A8,
        0x7F0401A9,
        0x7F0401AA,
        0x7F0401AB
    };
    public static final int[] ATTRS_GROUP_C = {
        0x01010532,
        0x01010533,
        0x0101053F,
        0x0101056F,
        0x01010570,
        0x7F0401A4,
        0x7F0401AC,
        0x7F0401AD,
        0x7F0401AE,
        0x7F0404B6
    };
    public static final int[] ATTRS_GROUP_D = {
        0x01010003,
        0x010100D0,
        0x010100D1
    };
    /**
     * Shares both of its ids with ATTRS_GROUP_D, yet index 1 here selects the id found at index 2
     * there.
     */
    public static final int[] ATTRS_GROUP_H = {
        0x01010003,
        0x010100D1
    };
    public static final int[] ATTRS_GROUP_K = {
        0x0101019D,
        0x0101019E,
        0x010101A1,
        0x010101A2,
        0x010101A3,
        0x010101A4,
        0x01010201,
        0x0101020B,
        0x01010510,
        0x01010511,
        0x01010512,
        0x01010513
    };
    /**
     * Its first id equals the first entry of ATTRS_GROUP_A, but the two arrays differ after that
     * position.
     */
    public static final int[] ATTRS_GROUP_L = {
        0x010101A5,
        0x01010514
    };
}
