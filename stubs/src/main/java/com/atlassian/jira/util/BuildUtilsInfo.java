/* Stand-in for the host's API: only the members the plug-ins call. */
package com.atlassian.jira.util;

/** Build information of the host; the plug-ins only fetch it. */
public interface BuildUtilsInfo {
}
