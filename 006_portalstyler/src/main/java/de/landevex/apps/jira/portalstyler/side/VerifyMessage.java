/*
 * Checks signed side licenses. A license string is two Base64 parts joined by "$$": a JSON payload
 * and its SHA1withRSA signature, which is verified against the embedded public key before Gson
 * turns the payload into LicenseData. getLicenseStatus then judges that data against this Jira
 * instance, using the application properties and license count service looked up once at class
 * initialization.
 */
package de.landevex.apps.jira.portalstyler.side;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.license.LicenseCountService;
import com.google.gson.Gson;

import de.landevex.apps.jira.portalstyler.config.DAO;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * prüft Lizenzen
 *
*/
public class VerifyMessage {
	private static final Logger log = LoggerFactory.getLogger(VerifyMessage.class);
	/**
	 * Base64 form of an X.509-encoded RSA public key; getPublicFromString parses it again for
	 * every signature check.
	 */
	private static String publicKey ="MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";
	private static ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
    private static LicenseCountService licenseCountService = (LicenseCountService) ComponentAccessor.getComponentOfType(LicenseCountService.class);
    private static final String OURAPPKEY = "de.landevex.apps.jira.enhancedportal.PortalStyler";

    private static Gson gson = new Gson();

	 /**
	  * existieren Sidelizenzen?
	  */
	 public static LicenseData checkSideLicenses() {
		// Missing, empty, unsigned and malformed keys all end as null, because any exception from
		// parsing is swallowed.
		String sideLicense = DAO.getSideLicense();
		if (sideLicense != null && ! "".equals(sideLicense)) {
			try {
				LicenseData res = verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Any failure, including a key that cannot be parsed, counts as an invalid signature rather
	 * than an error.
	 */
	private static boolean verifySignatureString(byte [] data, byte[] signature) throws Exception {
		try {
			java.security.Signature sig = java.security.Signature.getInstance("SHA1withRSA");
			sig.initVerify(getPublicFromString(publicKey));
			sig.update(data);
			return sig.verify(signature);
		} catch (Exception e) {
			return false;
		}
	}
		public static LicenseData verifyMessageString(String theMessage)  throws Exception {
			// The separator is escaped because $ is a regex metacharacter. Text without "$$"
			// leaves one element, so msg[1] throws; parts after the second are ignored.
			String []msg = theMessage.split("\\$\\$");
			byte [] dmessage = Base64.getDecoder().decode(msg[0].getBytes());
			byte [] vmessage = Base64.getDecoder().decode(msg[1].getBytes());;
			if (verifySignatureString(dmessage, vmessage)) {
				// The payload bytes are read with the platform default charset.
				return gson.fromJson(new String(dmessage), LicenseData.class);
			}
        return null;
    }

	 public enum License_Result { LICENSE_MISSING, LICENSE_OK, LICENSE_EXPIRED, LICESE_USERS_LIMIT, LICENSE_WRONG_SERVERID, LICENSE_WRONG_APPKEY };

	 /**
	  * Checks run in a fixed order and the first failure wins: an expired license issued for
	  * another server reports LICENSE_EXPIRED.
	  */
	 public static License_Result getLicenseStatus(LicenseData sideLicense) {
	    	String ourServerID = applicationProperties.getString("jira.sid.key");

	    	if (sideLicense == null) {
	    		return License_Result.LICENSE_MISSING;
    		}
    		// A due date equal to now is not expired; only a strictly earlier one is.
    		if (sideLicense.getDueDate().compareTo(new Date()) < 0) {
    			return License_Result.LICENSE_EXPIRED;
    		}
    		// An empty app key in the license matches any app.
    		if (!OURAPPKEY.equals(sideLicense.getAppKey()) && !"".equals(sideLicense.getAppKey())) {
    			//wrong Appkey
    			return License_Result.LICENSE_WRONG_APPKEY;
    		}
        	// An empty server ID in the license matches any server, but a missing jira.sid.key
        	// fails every license that gets this far.
        	if (ourServerID == null || (! ourServerID.equals(sideLicense.getSid()) && ! "".equals(sideLicense.getSid()))) {
        		//wrong ServerId
    			return License_Result.LICENSE_WRONG_SERVERID;
        	}
        	// Equal counts pass: 10 billable users on a 10-user license is OK, 11 is not.
        	if (licenseCountService.totalBillableUsers() > sideLicense.getUsers()) {
        		return License_Result.LICESE_USERS_LIMIT;
        	}
         	return License_Result.LICENSE_OK;
	 }

	 public static boolean isSideLicenseValid(LicenseData sideLicense) {
		return (getLicenseStatus(sideLicense) == License_Result.LICENSE_OK);
	 }

	public static PublicKey getPublicFromString(String publicKey) throws Exception {
		byte[] keyBytes0 =  publicKey.getBytes();
		byte [] keyBytes = Base64.getDecoder().decode(keyBytes0);
	    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
	    KeyFactory kf = KeyFactory.getInstance("RSA");
	    return kf.generatePublic(spec);
    }
}
