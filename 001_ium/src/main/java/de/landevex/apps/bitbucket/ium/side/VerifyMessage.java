/*
 * Verifies a signed side license and rates it. The input is two Base64 parts joined by "$$". The
 * second part is checked as a SHA1withRSA signature over the decoded first part, using the
 * embedded public key. Only when that check passes is the first part parsed as JSON into
 * LicenseData. getLicenseStatus rates that data against the date, app key, server ID and licensed
 * user count, and isSideLicenseValid reduces the rating to a boolean.
 */
package de.landevex.apps.bitbucket.ium.side;

import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.Gson;

import de.landevex.apps.bitbucket.ium.config.DAO;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyMessage {
	/**
	 * Base64 text of an X.509-encoded RSA public key, decoded by getPublicFromString on every
	 * verification.
	 */
	private static String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";
	
	private static final String OURAPPKEY = "de.landevex.apps.bitbucket.ium";

	public enum License_Result {
		LICENSE_MISSING,
		LICENSE_OK,
		LICENSE_EXPIRED,
		LICESE_USERS_LIMIT,
		LICENSE_WRONG_SERVERID,
		LICENSE_WRONG_APPKEY
	}

	private static Gson gson = new Gson();
	
	private static final Logger log = LoggerFactory.getLogger(VerifyMessage.class);

	/**
	 * Check a side license
	 *   
	 * @param theMessage
	 * @return
	 * @throws Exception
	 */
	public static LicenseData verifyMessageString(String theMessage) throws Exception{
		// the message is "<base64 data>$$<base64 signature>"
		String[] msg = theMessage.split("\\$\\$");
		// A string without "$$" leaves msg with one element, so reading msg[1] throws, and invalid
		// Base64 throws as well; a bad signature instead yields null.
		byte[] dmessage = Base64.getDecoder().decode(msg[0].getBytes());
		byte[] vmessage = Base64.getDecoder().decode(msg[1].getBytes());
		boolean valid =verifySignatureString(dmessage,vmessage);
		if(valid) {
			// get the license data
			return gson.fromJson(new String(dmessage), LicenseData.class);
		}
		return null;
	
	}

	/**
	 * A null or empty string gives null, and any exception from decoding or JSON parsing is also
	 * turned into null without logging.
	 */
	public static LicenseData checkSideLicenses(String sideLicense) {
		if (sideLicense != null && !"".equals(sideLicense)) {
			try {
				LicenseData res = VerifyMessage.verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				return null;

			}

		} 
		return null;
		
	}

	/**
	 * Works like the String overload but reads the license from DAO.getSideLicense() and logs any
	 * exception before returning null.
	 */
	public static LicenseData checkSideLicenses(PluginSettings settings) {

		String sideLicense = DAO.getSideLicense();

		if (sideLicense != null && !"".equals(sideLicense)) {

			try {
				LicenseData res = VerifyMessage.verifyMessageString(sideLicense);
				return res;

			} catch (Exception e) {
				log.error("ERROR = " + e.getMessage(),e);
				return null;
			}
		} else {
			return null;
			
		}

	}
	
	/**
	 * Any failure, such as malformed key or signature bytes, is reported as false rather than
	 * thrown.
	 */
	private static boolean verifySignatureString(byte[] data, byte[] signature) throws Exception {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(getPublicFromString(publicKey));
			sig.update(data);

			return sig.verify(signature);
		} catch (Exception e) {
			return false;
		}
		
	}
	
	/**
	 * The checks run in a fixed order and the first failure wins, so a license that is both
	 * expired and for another app reports LICENSE_EXPIRED.
	 */
	public static License_Result getLicenseStatus(LicenseData sideLicense,String ourServerID,LicenseService licenseService) {
		if(sideLicense == null) {
			return License_Result.LICENSE_MISSING ;
		}
		// Has the licence expired
		if(sideLicense.getDueDate().compareTo(new Date())<0) {
			return License_Result.LICENSE_EXPIRED ;
		}
		// is the key for this app
		if(!OURAPPKEY.equals(sideLicense.getAppKey()) && !"".equals(sideLicense.getAppKey()) ) {
			return License_Result.LICENSE_WRONG_APPKEY ;
		}
		// A null server ID always ends in LICENSE_WRONG_SERVERID, while an empty sid in the
		// license matches any server.
		if(ourServerID != null) {
			// is it for this serverID?
			if(ourServerID.equals(sideLicense.getSid()) || "".equals(sideLicense.getSid())) {
				// check the licence users
				if(licenseService.getLicensedUsersCount()>sideLicense.getUsers()) {
					// Reached only when Bitbucket's licensed user count exceeds the license's
					// users value, e.g. 51 against 50; equal counts such as 50 against 50 fall
					// through to LICENSE_OK.
					return License_Result.LICESE_USERS_LIMIT ;
				}
				return License_Result.LICENSE_OK ;
			}
		} 
		
		// wrong serverID
		return License_Result.LICENSE_WRONG_SERVERID ;
	}

	public static boolean isSideLicenseValid(LicenseData sideLicense,String ourServerID,LicenseService licenseService) {
		return getLicenseStatus(sideLicense,ourServerID,licenseService) == License_Result.LICENSE_OK;
		
	}

	
	/**
	 * Decodes the Base64 text and builds an RSA key from the X.509 SubjectPublicKeyInfo bytes; bad
	 * Base64 or bad key bytes throw.
	 */
	public static java.security.PublicKey getPublicFromString(String publicKey) throws Exception {
	
			byte[] keyBytes0 = publicKey.getBytes();

			byte[] keyBytes = Base64.getDecoder().decode(keyBytes0);

			
	        X509EncodedKeySpec spec =
	            new X509EncodedKeySpec(keyBytes);
	        KeyFactory kf = KeyFactory.getInstance("RSA");
		    return kf.generatePublic(spec);
	}
}
