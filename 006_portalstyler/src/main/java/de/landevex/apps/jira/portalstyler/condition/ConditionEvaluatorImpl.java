/*
 * Answers the three license questions used by the web conditions and the config servlet, keeping
 * its state in static fields. The injected constructor stores the license manager and license
 * count service statically and loads the side license. The static isLicenseValid can therefore
 * work only after one instance has been built. The servlet refreshes or clears the side license
 * from outside through the static setters.
 */
package de.landevex.apps.jira.portalstyler.condition;

import com.atlassian.jira.license.LicenseCountService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.landevex.apps.jira.portalstyler.config.DAO;
import de.landevex.apps.jira.portalstyler.side.LicenseData;
import de.landevex.apps.jira.portalstyler.side.VerifyMessage;

import javax.inject.Inject;
import javax.inject.Named;

@ExportAsService ({ ConditionEvaluator.class })
@Named ("PortalStylerIsPluginLicensedCondition")

public class ConditionEvaluatorImpl implements ConditionEvaluator {

    @ComponentImport
    private static PluginLicenseManager licenseManager;
    @ComponentImport
    private static LicenseCountService licenseCountService;

    // Verified side license shared by all callers. It is null at first and again after
    // deleteSideLicense.
    private static LicenseData sideLicense = null;

    public static LicenseData getSideLicense() {
        return sideLicense;
    }

    // Replaces the held side license with whatever VerifyMessage.checkSideLicenses returns now.
    public static void setSideLicense() {
        sideLicense  = VerifyMessage.checkSideLicenses();
    }

    public static void deleteSideLicense() {
        sideLicense  = null;
    }


    @Inject
    public ConditionEvaluatorImpl(PluginLicenseManager licenseManager, LicenseCountService licenseCountService) {
        ConditionEvaluatorImpl.licenseManager = licenseManager;
        ConditionEvaluatorImpl.licenseCountService = licenseCountService;
        setSideLicense();
    }

    public boolean evaluate(ConditionType type) {
        switch (type) {
        case LICENSED:
            return isLicenseValid();
        case SIDELICENSED:
            return VerifyMessage.isSideLicenseValid(sideLicense);
        // Returns true whenever any non-empty side license string is stored, whether or not it
        // verifies, and false when the stored value is empty.
        case WRONGSIDELICENSE:
            // only when a side license has been imported
            if ("".equals(DAO.getSideLicense()))
                return false;
            isLicenseValid();
            return true;

        }
        return false;
    }

    // Licensed when the license manager yields at least one license and none reports a defined
    // error; otherwise falls back to the held side license. Example: with no UPM license,
    // isLicensed stays false, so the result equals isSideLicenseValid(sideLicense).
    public static boolean isLicenseValid() {
        boolean isLicensed = false;
        boolean hasErrors = false;
        for (PluginLicense pluginLicense : licenseManager.getLicense())
        {
            isLicensed = true;
            hasErrors = hasErrors || pluginLicense.getError().isDefined();
        }
        isLicensed = isLicensed && !hasErrors;
        if (isLicensed)
            return true;
        if (VerifyMessage.isSideLicenseValid(sideLicense))
            return true;
        return false;
    }


}
