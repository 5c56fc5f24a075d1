// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

/** The Marketplace licence of a plug-in. */
public interface PluginLicense {
    Option<LicenseError> getError();

    boolean isValid();
}
