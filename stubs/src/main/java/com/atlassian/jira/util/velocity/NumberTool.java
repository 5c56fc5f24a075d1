// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.jira.util.velocity;

import java.text.NumberFormat;
import java.util.Locale;

/** Formats numbers for templates in a locale. */
public class NumberTool {
    private final Locale locale;

    public NumberTool(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
    }

    public String format(double number) {
        return NumberFormat.getNumberInstance(locale).format(number);
    }

    public String format(Object number) {
        if (number == null) {
            return null;
        }
        return number instanceof Number ? format(((Number) number).doubleValue()) : String.valueOf(number);
    }
}
