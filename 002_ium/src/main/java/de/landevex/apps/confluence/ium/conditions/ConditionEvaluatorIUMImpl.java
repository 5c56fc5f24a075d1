package de.landevex.apps.confluence.ium.conditions;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.listener.IUMListener;
import de.landevex.apps.confluence.ium.side.LicenseData;
import de.landevex.apps.confluence.ium.side.VerifyMessage;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Licence state of the part. It loads the stored settings into the DAO (nothing else does) and
 * the side licence. Without a side licence the part runs as its free trial: licensed, but free.
 */
@Component("ConditionEvaluatorIUMImpl")
@ExportAsService(ConditionEvaluatorIUMImpl.class)
public class ConditionEvaluatorIUMImpl {

    private static LicenseData sideLicense = null;
    private static String ourServerID;
    static PluginSettings settings = null;

    @Inject
    public ConditionEvaluatorIUMImpl(@ComponentImport PluginSettingsFactory pluginSettingsFactory,
                                     @ComponentImport LicenseService licenseService, DAO dao) {
        settings = pluginSettingsFactory.createGlobalSettings();
        ourServerID = licenseService.retrieve().getServerId() + "";
        DAO.loadSettings(settings);
        sideLicense = VerifyMessage.checkSideLicenses(settings);
    }

    public static String getOurServerID() {
        return ourServerID;
    }

    public static LicenseData getSideLicense() {
        return sideLicense;
    }

    /** Reloads the stored side licence; kept as is while the part is not enabled. */
    public static void setSideLicense() {
        if (IUMListener.PLUGIN_ENABLED) {
            sideLicense = VerifyMessage.checkSideLicenses(settings);
        }
    }

    public static void setSideLicense(String license) {
        sideLicense = VerifyMessage.checkSideLicenses(license);
    }

    public static void deleteSideLicense() {
        sideLicense = null;
    }

    private static VerifyMessage.License_Result status() {
        return VerifyMessage.getLicenseStatus(sideLicense, ourServerID);
    }

    /** A valid side licence, or none at all (free trial). */
    public static boolean isLicenseValid() {
        VerifyMessage.License_Result result = status();
        return result == VerifyMessage.License_Result.LICENSE_OK || result == VerifyMessage.License_Result.LICENSE_TRIAL_VALID;
    }

    /** Anything but a valid side licence runs the free version. */
    public static boolean isFreeVersion() {
        return status() != VerifyMessage.License_Result.LICENSE_OK;
    }
}
