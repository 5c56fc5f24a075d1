// Stand-in for the host's API (Bitbucket): only the members the plug-ins call.
package com.atlassian.bitbucket.util;

/** Which slice of a result: the first index and the number of values. */
public interface PageRequest {
    int getStart();

    int getLimit();
}
