// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.util;

@FunctionalInterface
public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
