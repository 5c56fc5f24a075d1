/*
 * Answers the three license questions of ConditionType for the web conditions and servlets. It
 * uses static state that the constructor fills: the license manager, the global plugin settings,
 * this server's ID and a side license read from those settings. The static isLicenseValid and
 * getters let code without an instance, such as AdminServlet, reuse that state, so an instance
 * must be constructed first. setSideLicense and deleteSideLicense refresh or clear the cached side
 * license after it changes in storage.
 */
package de.landevex.apps.confluence.webhookgen.conditions;

import com.atlassian.config.ApplicationConfiguration;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.landevex.apps.confluence.webhookgen.ao.DAO;
import de.landevex.apps.confluence.webhookgen.side.LicenseData;
import de.landevex.apps.confluence.webhookgen.side.VerifyMessage;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named("WebHookIsPluginLicensedCondition")
public class ConditionEvaluatorWebHookImpl implements ConditionEvaluatorWebHook {

    @ComponentImport
    private static PluginLicenseManager licenseManager;
    @ComponentImport
    private final ApplicationConfiguration applicationConfig;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;

    /**
     * Application configuration key whose value, cast to String in the constructor, becomes this
     * server's ID for side-license checks.
     */
    private static final Object CONFLUENCE_SETUP_SERVER_ID = "confluence.setup.server.id";
    private static final Logger log = LoggerFactory.getLogger(ConditionEvaluatorWebHookImpl.class);
    private static LicenseData sideLicense = null;
    private static String ourServerID;
    /**
     * Shared by every instance and read by setSideLicense; it is assigned only in the constructor.
     */
    static  PluginSettings settings = null;

    public static String getOurServerID() {
        return ourServerID;
    }

    public static LicenseData getSideLicense() {
        return sideLicense;
    }

    /**
     * Re-reads the side license from the global settings; call it after the stored value changes
     * so that evaluate and isLicenseValid see it.
     */
    public static void setSideLicense() {
        sideLicense = VerifyMessage.checkSideLicenses(settings);
    }

    public static void deleteSideLicense() {
        sideLicense = null;
    }

    @Inject
    public ConditionEvaluatorWebHookImpl(final PluginLicenseManager licenseManager, final ApplicationConfiguration applicationConfig, final  PluginSettingsFactory pluginSettingsFactory) {
        ConditionEvaluatorWebHookImpl.licenseManager = licenseManager;
        this.pluginSettingsFactory=pluginSettingsFactory;
        // The settings must exist before setSideLicense below, which reads from them.
        settings = pluginSettingsFactory.createGlobalSettings();
        this.applicationConfig = applicationConfig;
        ourServerID = (String)applicationConfig.getProperty(CONFLUENCE_SETUP_SERVER_ID);
        DAO.setSettings(settings);
        setSideLicense();
    }

    @Override
    public boolean evaluate(ConditionType type)
    {
        switch (type)
        {
            case LICENSED:
                return isLicenseValid();
            case SIDELICENSED:
                return VerifyMessage.isSideLicenseValid(sideLicense,ourServerID);
            case WRONGSIDELICENSE:
                // True whenever the stored side license is anything other than the empty string,
                // whether or not it verifies for this server.
                if (("").equals(DAO.getConfig().getSideLicense()))
                    return false;
                return true;
            default:
                return false;
        }
    }

    public static boolean isLicenseValid()
    {
        boolean isLicensed = false;
        boolean hasErrors = false;

        // A regular license counts only if one is present and none reports an error. For example,
        // one license without an error returns true here, while no license, or one with an error,
        // falls through to the side license check.
        for (final PluginLicense pluginLicense : licenseManager.getLicense())
        {
            isLicensed = true;
            hasErrors = hasErrors || pluginLicense.getError().isDefined();
        }
        isLicensed = isLicensed && !hasErrors;

        if (isLicensed) return true;

        // Try if it is a Side-License
        if (VerifyMessage.isSideLicenseValid(sideLicense,ourServerID))
            return true;

        return false;
    }
}
