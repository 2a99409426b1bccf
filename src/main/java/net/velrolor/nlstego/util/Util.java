package net.velrolor.nlstego.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * General utility methods.
 */
public final class Util {
    /**
     * Formats a ratio as a percentage, for example 0.4 as "40%".
     */
    public static String formatPercentage(double ratio) {
        return NumberFormat.getPercentInstance(Locale.ENGLISH).format(ratio);
    }

    /**
     * Only static methods; no instances are created.
     */
    private Util() {
    }
}
