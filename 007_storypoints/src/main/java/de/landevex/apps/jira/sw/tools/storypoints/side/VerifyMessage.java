/*
 * Checks a side license string made of a Base64 JSON payload and a Base64 signature joined by
 * "$$". The signature is verified with SHA1withRSA against the embedded public key, and the
 * payload is parsed into LicenseData with Gson. checkSideLicenses reads the stored string from DAO
 * and returns null when it is absent, empty, malformed or wrongly signed. getLicenseStatus then
 * tests the result in a fixed order: missing, expiry, app key, server id and user count. The Jira
 * services are fetched once, in static initializers, when the class loads.
 */
package de.landevex.apps.jira.sw.tools.storypoints.side;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.LicenseCountService;
import com.google.gson.Gson;

import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyMessage {

   /**
    * Base64 text that getPublicFromString turns into an RSA key on every verification.
    */
   private static String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";
    private static ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
    private static LicenseCountService licenseCountService = (LicenseCountService) ComponentAccessor.getComponentOfType(LicenseCountService.class);
    private final static String OURAPPKEY = "de.landevex.apps.jira.sw.tools.StoryPoints";

    public enum License_Result {
        LICENSE_MISSING,
        LICENSE_OK,
        LICENSE_EXPIRED,
        LICESE_USERS_LIMIT,
        LICENSE_WRONG_SERVERID,
        LICENSE_WRONG_APPKEY,
    }

    private static Gson gson = new Gson();

    private static final Logger log = LoggerFactory.getLogger(VerifyMessage.class);


    public static LicenseData verifyMessageString(String theMessage) throws Exception {
        // split takes a regex, so both dollar signs are escaped. A string without "$$" gives one
        // part, and msg[1] then throws; checkSideLicenses turns that into null. Any parts after
        // the second are ignored.
        String[] msg = theMessage.split("\\$\\$");
        byte[] dmessage = Base64.getDecoder().decode(msg[0].getBytes());
        byte[] vmessage = Base64.getDecoder().decode(msg[1].getBytes());
        if (verifySignatureString(dmessage, vmessage)) {
            // The payload is parsed only after the signature checks out; new String decodes it
            // with the platform default charset.
            return gson.fromJson(new String(dmessage), LicenseData.class);
        } else {
            return null;
        }
    }

    public static LicenseData checkSideLicenses() {
        LicenseData res;
        String sideLicense = DAO.getSideLicense();

        if (sideLicense != null && !"".equals(sideLicense)) {
            try {
                res = verifyMessageString(sideLicense);
                return res;
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static boolean verifySignatureString(byte[] data, byte[] signature) throws Exception {
        boolean success;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(getPublicFromString(publicKey));
            sig.update(data);
            success = sig.verify(signature);
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    public static License_Result getLicenseStatus(LicenseData sideLicense) {
        String ourServerID = applicationProperties.getString("jira.sid.key");

        if (sideLicense == null) {
            return License_Result.LICENSE_MISSING;
        }
        // Expiry is strict: a due date equal to now still passes, and one a millisecond earlier
        // fails.
        if (sideLicense.getDueDate().compareTo(new Date()) < 0) {
            return License_Result.LICENSE_EXPIRED;
        }
        // An empty app key in the license matches any app. A null one equals neither OURAPPKEY nor
        // "", so it is rejected.
        if (!OURAPPKEY.equals(sideLicense.getAppKey()) && !"".equals(sideLicense.getAppKey())) { /* appkey */
            return License_Result.LICENSE_WRONG_APPKEY;
        }
        // The server id follows the same empty-matches-all rule, but if Jira has no jira.sid.key,
        // every license is rejected, even one with an empty sid.
        if (ourServerID == null || (!ourServerID.equals(sideLicense.getSid()) && !"".equals(sideLicense.getSid()))) { /* SID */
            return License_Result.LICENSE_WRONG_SERVERID;
        }
        // Equal counts pass: 50 billable users against a limit of 50 is OK, 51 is not.
        if (licenseCountService.totalBillableUsers() > sideLicense.getUsers()) {
            return License_Result.LICESE_USERS_LIMIT;
        }

        return License_Result.LICENSE_OK;
    }

    public static boolean isSideLicenseValid(LicenseData sideLicense) {

        return (getLicenseStatus(sideLicense) == License_Result.LICENSE_OK);

    }

    public static PublicKey getPublicFromString(String publicKey) throws Exception {
            byte[] encodedKey = publicKey.getBytes();

            byte[] keyBytes = Base64.getDecoder().decode(encodedKey);

            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(spec);
    }
}
