// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * The Marketplace licence of the calling plug-in. The stand-in host's implementation always
 * answers none() (unlicensed); only test code may register a licensed one.
 */
public interface PluginLicenseManager {
    Option<PluginLicense> getLicense();

    String getPluginKey();
}
