// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.confluence.license;

import com.atlassian.extras.api.confluence.ConfluenceLicense;

public interface LicenseService {
    ConfluenceLicense retrieve();
}
