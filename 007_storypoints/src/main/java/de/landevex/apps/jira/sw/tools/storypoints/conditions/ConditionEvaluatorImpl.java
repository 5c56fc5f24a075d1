/*
 * Decides the plugin's licence conditions from the host's plugin licence and from a side licence
 * cached in a static field. The constructor stores the injected PluginLicenseManager statically
 * and loads the side licence, so isLicenseValid needs one instance to have been built first.
 * setSideLicense reloads the cache and deleteSideLicense empties it. evaluate maps each
 * ConditionType to a check, and isLicenseValid falls back to the side licence when there is no
 * host licence free of errors.
 */
package de.landevex.apps.jira.sw.tools.storypoints.conditions;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;
import de.landevex.apps.jira.sw.tools.storypoints.side.LicenseData;
import de.landevex.apps.jira.sw.tools.storypoints.side.VerifyMessage;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Evaluates the licence conditions and holds the loaded side licence for the whole plugin.
 * A Marketplace licence without errors or a valid side licence makes the plugin licensed.
 */
@ExportAsService({ ConditionEvaluator.class })
@Named("StoryPointsConditionEvaluator")
public class ConditionEvaluatorImpl implements ConditionEvaluator {

	@ComponentImport
	private static PluginLicenseManager licenseManager;

	private static LicenseData sideLicense = null;

	@Inject
	public ConditionEvaluatorImpl(PluginLicenseManager licenseManager) {
		ConditionEvaluatorImpl.licenseManager = licenseManager;
		setSideLicense();
	}

	public static LicenseData getSideLicense() {
		return sideLicense;
	}

	public static void setSideLicense() {
		sideLicense = VerifyMessage.checkSideLicenses();
	}

	public static void deleteSideLicense() {
		sideLicense = null;
	}

	@Override
	public boolean evaluate(ConditionType type) {
		switch (type) {
		case LICENSED:
			return isLicenseValid();
		case SIDELICENSED:
			return VerifyMessage.isSideLicenseValid(sideLicense);
		case WRONGSIDELICENSE:
			// true as soon as any side-licence text is stored
			return !"".equals(DAO.getSideLicense());
		}
		return false;
	}

	public static boolean isLicenseValid() {
		boolean isLicensed = false;
		boolean hasErrors = false;
		// getLicense gives an Option, so this body runs once when a licence is present and not at
		// all when it is absent; in the absent case isLicensed stays false and only the side
		// licence can license the plugin.
		for (PluginLicense pluginLicense : licenseManager.getLicense()) {
			isLicensed = true;
			hasErrors = hasErrors || pluginLicense.getError().isDefined();
		}
		if (isLicensed && !hasErrors)
			return true;
		return VerifyMessage.isSideLicenseValid(sideLicense);
	}
}
