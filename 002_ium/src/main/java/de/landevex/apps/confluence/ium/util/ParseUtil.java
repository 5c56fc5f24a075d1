/*
 * Static helpers that turn strings into numbers and booleans. The int, long and boolean parsers
 * return a default for null or empty input, and for text that fails to parse they log the error
 * and return that default.
 */
package de.landevex.apps.confluence.ium.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ParseUtil {
    private static Logger LOG = LoggerFactory.getLogger(ParseUtil.class);
    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static int safeParseInt(String value, int defValue) {

        // Only null and the empty string fall back here; a string of spaces goes on to parseInt,
        // fails, is logged and also returns defValue.
        if (org.apache.commons.lang3.StringUtils.isEmpty(value)) {
            return defValue;
        }

        try {
            return Integer.parseInt(value);
        }
        catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            return defValue;
        }
    }

    /**
     * Behaves like the two-argument form with a default of 0: "42" gives 42, while "4.2" or a
     * value beyond int range is logged and gives 0.
     */
    public static int safeParseInt(String time) {

        if (time == null || time.length() == 0) {
            return 0;
        }

        try {
            return Integer.parseInt(time);
        }
        catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);

        }

        return 0;
    }

    public static long safeParseLong(String str) {
        if (str == null || str.length() == 0) {
            return 0L;
        }

        try {
            return Long.parseLong(str);
        }
        catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
        }

        return 0L;
    }

    public static double getNumeric(String str) {
        double d = 0;
        try {
            // Only NumberFormatException is caught, so text such as "abc" is logged and gives 0.0.
            d = Double.parseDouble(str);

        } catch (NumberFormatException nfe) {
            LOG.error("Exception:" + nfe.getMessage(), nfe);
        }

        return d;
    }

    public static boolean safeParseBoolean(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }

        try {
            // parseBoolean does not throw and gives true only for "true" in any letter case, so
            // "TRUE" gives true and "yes" gives false.
            return Boolean.parseBoolean(str);
        }
        catch (Exception e) {
            LOG.error("Exception: " + e.getMessage(), e);
            return false;
        }

    }
}
