/*
 * Converts between an unscaled long plus a scale and BigDecimal, with Integer.MIN_VALUE as a
 * no-scale marker that checkedScale rejects and optDecimal maps to an empty Option.
 */
package eu.milaren.feed.client.impl.handler;

import java.math.BigDecimal;

import scala.Option;
import scala.Some;

public class Decimals {
    public static final int InvalidScale = Integer.MIN_VALUE;
    private static final Option<BigDecimal> NONE = Option.apply(null);

    public static int checkedScale(int scale) {
        if (scale == InvalidScale) {
            throw new IllegalArgumentException("Invalid scale");
        }
        return scale;
    }

    public static BigDecimal decimal(int scale, long value) {
        // The result is value × 10^-scale; scale 2 and value 12345 give 123.45.
        return BigDecimal.valueOf(value, scale);
    }

    public static Option<BigDecimal> optDecimal(int scale, long value) {
        if (scale == InvalidScale) {
            return NONE;
        }

        return new Some<>(decimal(scale, value));
    }

    public static long unscaledValue(final BigDecimal value) {
        return value.movePointRight(value.scale()).longValueExact();
    }

    public static boolean equals(final BigDecimal d1, final BigDecimal d2) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal here although BigDecimal.equals
        // says otherwise.
        return d1.compareTo(d2) == 0;
    }

}
