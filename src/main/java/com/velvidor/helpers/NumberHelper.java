/*
 * Rounds half up to decimalPlace digits, so 1.236 at two places gives 1.24.
 */
package com.velvidor.helpers;

import java.math.BigDecimal;

public class NumberHelper {
    public static float round(float d, int decimalPlace) {
        return BigDecimal.valueOf(d).setScale(decimalPlace, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
