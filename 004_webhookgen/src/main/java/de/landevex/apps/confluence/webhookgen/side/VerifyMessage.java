/*
 * Checks a signed license string from the config and rates it against this server.
 * verifyMessageString splits the text on "$$" and Base64-decodes both halves. It verifies the
 * second half as an SHA1withRSA signature over the first using the embedded public key, and only
 * then parses the first half as LicenseData JSON. checkSideLicenses sends the configured license
 * through this path and turns any failure into null. getLicenseStatus compares due date, app key,
 * server ID and user count, and isSideLicenseValid reduces the result to OK or not.
 */
package de.landevex.apps.confluence.webhookgen.side;

import com.atlassian.confluence.util.LicenseCalculator;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.Gson;

import de.landevex.apps.confluence.webhookgen.ao.DAO;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyMessage {
	
	private static String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";
			
	
	/**
	 * Resolved once at class load; getLicenseStatus reads the current licensed-user count from it.
	 */
	private static final LicenseCalculator licenseCalculator = (LicenseCalculator)ComponentLocator.getComponent(LicenseCalculator.class);
    
   
	private static final String OURAPPKEY = "de.landevex.apps.confluence.webhook.WebHook";
	
	
	 /**
	  * Outcomes of getLicenseStatus; only LICENSE_OK counts as valid in isSideLicenseValid.
	  */
	 public enum License_Result {
	        LICENSE_MISSING,
	        LICENSE_OK,
	        LICENSE_EXPIRED,
	        LICESE_USERS_LIMIT,
	        LICENSE_WRONG_SERVERID,
	        LICENSE_WRONG_APPKEY
	 }

	 private static Gson gson = new Gson();

	 private final static Logger log = LoggerFactory.getLogger(VerifyMessage.class);

	
	/**
	 * Malformed input throws: text without "$$" leaves no msg[1], and bad Base64 fails decoding. A
	 * well-formed message whose signature does not verify returns null instead.
	 */
	public static LicenseData verifyMessageString(String theMessage) throws Exception
	{
		// Expected format: base64(license JSON) + "$$" + base64(signature)
		String[] msg= theMessage.split("\\$\\$");
		
		byte[] dataBytes = Base64.getDecoder().decode(msg[0].getBytes());
		byte[] signatureBytes = Base64.getDecoder().decode(msg[1].getBytes());
		
		if (verifySignatureString(dataBytes,signatureBytes))
		{
			// The JSON bytes become a string in the platform default charset.
			return gson.fromJson(new String (dataBytes), LicenseData.class);
		}
		
		return null;
	}

	public static LicenseData checkSideLicenses(PluginSettings settings ) {

		String sideLicense = DAO.getConfig().getSideLicense();
		
        // A null or empty license yields null, which getLicenseStatus reports as LICENSE_MISSING.
        if (sideLicense != null && !"".equals(sideLicense)) {
        	
        	try
        	{
        	  LicenseData res = verifyMessageString(sideLicense);
        	  return res;
        	}
        	catch (Exception e)
        	{
        		// Any decode or parse error is logged and reported as no license.
        		log.warn("ERROR = "+e.getMessage());
        		return null;
        	}
        }
        else
        	return null;
	}

	/**
	 * Every exception, including a key that fails to parse, returns false, so it looks the same as
	 * a bad signature.
	 */
	private static boolean verifySignatureString(byte[] data, byte[] signature) throws Exception
	{
		 try {
	            Signature sig = Signature.getInstance("SHA1withRSA");
	            sig.initVerify(getPublicFromString(publicKey));
	            sig.update(data);

	            return sig.verify(signature);
	        } catch (Exception e) {
	            return false;
	        }
	}
	 public static License_Result getLicenseStatus(LicenseData sideLicense, String ourServerID) {
	    	if (sideLicense == null)
	    	 return  License_Result.LICENSE_MISSING;  
	       // Expiry is checked before app key and server. A license dated yesterday is
	       // LICENSE_EXPIRED even if its app key is wrong.
	       if (sideLicense.getDueDate().compareTo(new Date())<0)
	    	  return  License_Result.LICENSE_EXPIRED;
	       	
	       	// An empty app key or empty sid acts as a wildcard. With sid "" and server "ABC" the
	       	// check passes, but a null ourServerID always gives LICENSE_WRONG_SERVERID.
	       	if (OURAPPKEY.equals(sideLicense.getAppKey()) || "".equals(sideLicense.getAppKey())) {
	       		if (ourServerID != null) {
	       			if (ourServerID.equals(sideLicense.getSid()) || "".equals(sideLicense.getSid())) {
	       				// The limit is inclusive: with users=50, 50 licensed users is OK and 51
	       				// gives LICESE_USERS_LIMIT.
	       				if (licenseCalculator.getNumberOfLicensedUsers()>sideLicense.getUsers())
	       					return License_Result.LICESE_USERS_LIMIT;
	       				else
	       					return License_Result.LICENSE_OK;
	       			}
	       		
	       			else 
	       				return License_Result.LICENSE_WRONG_SERVERID;
	       		} else
	       			return License_Result.LICENSE_WRONG_SERVERID;
	       	}
	       	else
	       		return License_Result.LICENSE_WRONG_APPKEY;
	       			      
	    }

	public static boolean isSideLicenseValid(LicenseData sideLicense, String ourServerID) {
		return getLicenseStatus(sideLicense, ourServerID)==  License_Result.LICENSE_OK;
	}

	/**
	 * The text must be Base64 of an X.509-encoded RSA public key; anything else throws from
	 * decoding or from generatePublic.
	 */
	public static PublicKey getPublicFromString(String publicKey) throws Exception {
	    byte[] keyText = publicKey.getBytes();
	    byte[] keyBytes = Base64.getDecoder().decode(keyText);
	    X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
	    KeyFactory kf = KeyFactory.getInstance("RSA");
	    return kf.generatePublic(spec);
	}

	
}
