/*
 * Keeps the licence state in static fields that the injected constructor fills. The constructor
 * stores the licence service, opens the global plugin settings, records the server ID, hands the
 * settings to DAO and then loads the side licence. evaluate answers each ConditionType from that
 * shared state. Static readers such as isLicenseValid and getOurServerID therefore see real values
 * only after an instance has been built.
 */
package de.landevex.apps.bitbucket.ium.conditions;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.listener.IUMListener;
import de.landevex.apps.bitbucket.ium.side.LicenseData;
import de.landevex.apps.bitbucket.ium.side.VerifyMessage;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Evaluates the license related IUM conditions.
 */
@Component(value = "LoginIsPluginLicensedCondition")
@ExportAsService(ConditionEvaluatorIUMImpl.class)
public class ConditionEvaluatorIUMImpl implements ConditionEvaluatorIUM {

  @ComponentImport
  private static PluginLicenseManager licenseManager;

  @ComponentImport
  private final PluginSettingsFactory pluginSettingsFactory;

  @ComponentImport
  private static LicenseService licenseService = null;

  private static LicenseData sideLicense = null;

  private static String ourServerID;

  static PluginSettings settings = null;

  public static String getOurServerID() {
    return ourServerID;
  }

  public static LicenseData getSideLicense() {
    return sideLicense;
  }

  /**
   * Re-parses the side licence from the global settings only while IUMListener.PLUGIN_ENABLED is
   * set; otherwise the previous value stays.
   */
  public static void setSideLicense() {
    if (IUMListener.PLUGIN_ENABLED) {
      sideLicense = VerifyMessage.checkSideLicenses(settings);
    }
  }

  /**
   * Parses the given text directly, whether or not the plugin flag is set.
   */
  public static void setSideLicense(String license) {
    sideLicense = VerifyMessage.checkSideLicenses(license);
  }

  public static void deleteSideLicense() {
    sideLicense = null;
  }

  @Inject
  public ConditionEvaluatorIUMImpl(PluginLicenseManager licenseManager,
      PluginSettingsFactory pluginSettingsFactory, LicenseService licenseService) {

    ConditionEvaluatorIUMImpl.licenseManager = licenseManager;
    this.pluginSettingsFactory = pluginSettingsFactory;
    settings = this.pluginSettingsFactory.createGlobalSettings();
    ConditionEvaluatorIUMImpl.licenseService = licenseService;
    // Concatenating "" turns the server ID into a String; a null ID would become the text "null".
    ourServerID = ConditionEvaluatorIUMImpl.licenseService.get().getServerId()+"";
    // DAO gets the settings here, so its known keys are primed before setSideLicense runs.
    DAO.setSettings(settings);

    setSideLicense();
  }

  @Override
  public boolean evaluate(ConditionType conditionType) {
    switch (conditionType) {
      case LICENSED:
        return isLicenseValid();
      case SIDELICENSED:
        return VerifyMessage.isSideLicenseValid(sideLicense,ourServerID,licenseService);
      case WRONGSIDELICENSE:
        // True whenever any side licence text is stored, valid or not. DAO.getSideLicense maps
        // null to "", so only an empty value gives false.
        return !("".equals(DAO.getSideLicense()));
      default:
          return false;
    }
  }

  /**
   * Same check as SIDELICENSED, exposed as a static method that needs no instance.
   */
  public static boolean isLicenseValid() {
    boolean isLicensed = false;
    if (VerifyMessage.isSideLicenseValid(sideLicense,ourServerID,licenseService)){
      isLicensed = true;
    }
    return isLicensed;
  }
}
