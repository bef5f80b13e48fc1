package util;

import java.math.BigDecimal;

public class MathUtils {
    public static double power(double d, double d2) {
        return Math.pow(d, d2);
    }

    public static double round(double d, int i) {
        // Uses d's exact binary value, so 2.675 at scale 2 gives 2.67.
        return new BigDecimal(d).setScale(i, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
