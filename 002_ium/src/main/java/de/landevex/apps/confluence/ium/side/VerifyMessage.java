/*
 * Checks the app's side licence, a Base64 JSON payload and a Base64 signature joined by "$$". The
 * signature is verified with SHA1withRSA against the embedded public key. If it holds, Gson reads
 * the payload into LicenseData; any failure yields null. getLicenseStatus then grades a
 * LicenseData against the clock, the app key, the server ID and Confluence's own user limit, and
 * isSideLicenseValid reduces that to OK or not.
 */
package de.landevex.apps.confluence.ium.side;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.landevex.apps.confluence.ium.config.DAO;

import java.io.StringReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyMessage {

	private static
	String publicKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAIYrjQBEg6RPMYXJwS8FxE5E/s0I5XCpIlBP3yGi4zm3sGwiwyqck40MzMCBbb+3RoBZZkpfzNr99WYa3x+jme8CAwEAAQ==";

	/**
	 * Looked up once when the class loads; getLicenseStatus reads Confluence's licensed user count
	 * from it.
	 */
	private static final LicenseService licenseService = (LicenseService) ComponentLocator.getComponent(LicenseService.class);

	private static final String OURAPPKEY = "de.landevex.apps.confluence.ium";

	public static enum License_Result {
		LICENSE_MISSING,
		LICENSE_OK,
		LICENSE_EXPIRED,
		LICENSE_USERS_LIMIT,
		LICENSE_TRIAL_VALID,
		LICENSE_WRONG_SERVERID,
		LICENSE_WRONG_APPKEY
	};

	/**
	 * Dates in the licence JSON are parsed with this pattern; dates in another form make fromJson
	 * throw.
	 */
	private static Gson gson = new GsonBuilder().setDateFormat("MMM dd, yyyy HH:mm:ss a").create();

	private static final Logger log = LoggerFactory.getLogger(VerifyMessage.class);

	public static LicenseData verifyMessageString(String theMessage) throws Exception {
		// split takes a regex, hence the escaped dollars. A string without "$$" yields one part,
		// so msg[1] throws and the checkSideLicenses callers turn that into null.
		String[] msg = theMessage.split("\\$\\$");

		byte[] dmessage = Base64.getDecoder().decode(msg[0].getBytes());
		byte[] vmessage = Base64.getDecoder().decode(msg[1].getBytes());
		
		// The JSON that is parsed is exactly the bytes that were signed, decoded with the platform
		// default charset.
		if (verifySignatureString(dmessage, vmessage)) {		
			// read to POJO
			return gson.fromJson(new StringReader(new String(dmessage)), LicenseData.class);
		} else {
			log.warn("CAN NOT Verify Signature");
			return null;
		}
	}
	
	public static LicenseData checkSideLicenses(PluginSettings settings) {
		String sideLicense = DAO.getSideLicense();
		// A missing or empty licence isn't an error: it returns null, which getLicenseStatus
		// grades as LICENSE_TRIAL_VALID.
		if ((sideLicense == null) || ("".equals(sideLicense))) {
			return null;
		} else {
			try {
				LicenseData res = verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				log.error("Exception:" + e.getMessage(), e);
				return null;
			}
		}
	}
	
	public static LicenseData checkSideLicenses(String sideLicense) {
		if ((sideLicense == null) || ("".equals(sideLicense))) {
			return null;
		} else {
			try {
				LicenseData res = verifyMessageString(sideLicense);
				return res;
			} catch (Exception e) {
				log.error("Exception:" + e.getMessage(), e);
				return null;
			}
		}
	}

	/**
	 * Any failure, such as bad key text or an unavailable algorithm, reports the signature as not
	 * verified rather than throwing.
	 */
	private static
	boolean verifySignatureString(byte[] data, byte[] signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(getPublicFromString(publicKey));
			sig.update(data);
			return sig.verify(signature);
		} catch (Exception e) {
			log.error("Exception:" + e.getMessage(), e);
			return false;
		}
	}

	public static
	License_Result getLicenseStatus(LicenseData sideLicense, String ourServerID) {
		// The first matching check wins, in this order: no licence or no app key means trial, then
		// expiry, a foreign app key, server ID and the user limit.
		if (sideLicense == null || sideLicense.getAppKey() == null || sideLicense.getAppKey().isEmpty()) {
			return License_Result.LICENSE_TRIAL_VALID;
		} else {
			if (sideLicense.getDueDate().compareTo(new Date()) < 0) {
				return License_Result.LICENSE_EXPIRED;
			} else if (!OURAPPKEY.equals(sideLicense.getAppKey())
					&& ! "".equals(sideLicense.getAppKey())) {
				return License_Result.LICENSE_WRONG_APPKEY;
			} else if (!"".equals(sideLicense.getSid())
					&& (ourServerID == null || !ourServerID.equals(sideLicense.getSid()))) {
				// An empty sid ties the licence to no server; a non-empty one must equal
				// ourServerID, and a null ourServerID always fails this check.
				if (log.isDebugEnabled()) {
					log.debug("ourServerID = "+ ourServerID + " vs "+ sideLicense.getSid());
				}
				return License_Result.LICENSE_WRONG_SERVERID;
			} else if (licenseService.retrieve().getMaximumNumberOfUsers() > sideLicense.getUsers()) {
				return License_Result.LICENSE_USERS_LIMIT;
			} else {
				return License_Result.LICENSE_OK;
			}
		}
	}

	public static boolean isSideLicenseValid(LicenseData sideLicense, String ourServerID) {
		return (getLicenseStatus(sideLicense, ourServerID) == License_Result.LICENSE_OK);
	}


	/**
	 * Key text is Base64 of an X.509-encoded RSA public key; a malformed string throws from decode
	 * or generatePublic.
	 */
	public static
	java.security.PublicKey getPublicFromString(String publicKey)
			throws Exception {
		byte[] keyTextBytes = publicKey.getBytes();
		byte[] keyBytes = Base64.getDecoder().decode(keyTextBytes);
		X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return kf.generatePublic(spec);
	}
}
