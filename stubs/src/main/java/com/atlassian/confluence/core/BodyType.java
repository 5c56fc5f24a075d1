// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.core;

/** The format a body is stored in. */
public final class BodyType {
    public static final BodyType RAW = new BodyType(0);
    public static final BodyType WIKI = new BodyType(1);
    public static final BodyType XHTML = new BodyType(2);

    private final int id;

    private BodyType(int id) {
        this.id = id;
    }

    public int toInt() {
        return id;
    }
}
