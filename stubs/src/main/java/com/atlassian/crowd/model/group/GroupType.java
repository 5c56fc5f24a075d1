// Stand-in for the host's API (Crowd): only the members the plug-ins call.
package com.atlassian.crowd.model.group;

public enum GroupType { GROUP, LEGACY_ROLE }
