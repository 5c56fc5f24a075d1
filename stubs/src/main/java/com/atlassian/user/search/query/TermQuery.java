// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.search.query;

/**
 * A term on one field; a leading and/or trailing "*" in the term makes it match a suffix, a prefix
 * or a substring, otherwise the whole value (case-insensitive).
 */
public abstract class TermQuery<T> implements Query<T> {
    private final String term;

    protected TermQuery(String term) {
        this.term = term;
    }

    public String getTerm() {
        return term;
    }

    /** Whether the value matches the term. */
    public boolean matches(String value) {
        if (value == null || term == null) {
            return false;
        }
        String v = value.toLowerCase();
        String t = term.toLowerCase();
        boolean start = t.startsWith("*");
        boolean end = t.endsWith("*") && t.length() > 1;
        String core = t.substring(start ? 1 : 0, end ? t.length() - 1 : t.length());
        if (start && end) {
            return v.contains(core);
        }
        if (start) {
            return v.endsWith(core);
        }
        if (end) {
            return v.startsWith(core);
        }
        return v.equals(core);
    }
}
