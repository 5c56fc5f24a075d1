/*
 * Builds a FreeProcessing from the side license status, reporting free mode when no license data
 * exists or when the license is not fully valid.
 */
package de.landevex.apps.confluence.ium.model;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.side.LicenseData;
import de.landevex.apps.confluence.ium.side.VerifyMessage;

public class FreeProcessingFactory {

    public static FreeProcessing createFreeProcessing()
    {
        // A null result means no license is available, so free mode is reported without checking
        // any status.
        LicenseData licenseData =  ConditionEvaluatorIUMImpl.getSideLicense();
        if (licenseData == null)
        {
            return new FreeProcessing(true);
        }
        VerifyMessage.License_Result bRet = VerifyMessage.getLicenseStatus(licenseData, licenseData.getSid());
        // Free is true for every status except LICENSE_OK; a valid trial, for example, still
        // counts as free.
        FreeProcessing freeProcessing = new FreeProcessing(bRet == VerifyMessage.License_Result.LICENSE_TRIAL_VALID ||
                bRet != VerifyMessage.License_Result.LICENSE_OK);
        return freeProcessing;
    }
}
