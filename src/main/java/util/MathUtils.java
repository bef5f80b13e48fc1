package util;

import java.math.BigDecimal;

public class MathUtils {
    public static double power(double base, double exponent) {
        return Math.pow(base, exponent);
    }

    public static double round(double value, int scale) {
        // Uses the double's exact binary value, so 2.675 at scale 2 gives 2.67.
        return new BigDecimal(value).setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }
}
