/*
 * Rounding arithmetic for blood pressure averages and ratios: halves round up.
 */
package de.fenbetia.bplimits;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtil {

    private MathUtil() {
    }

    /**
     * The quotient rounded to the nearest whole number, for example 390 / 3 = 130 and 5 / 2 = 3.
     */
    public static int divide(long sum, long count) {
        return BigDecimal.valueOf(sum).divide(BigDecimal.valueOf(count), 0, RoundingMode.HALF_UP).intValueExact();
    }

    public static double round(double value, int decimalPlaces) {
        return BigDecimal.valueOf(value).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }
}
