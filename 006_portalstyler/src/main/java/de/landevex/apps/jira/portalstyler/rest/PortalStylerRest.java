/*
 * Exposes two GET endpoints under /license that report the side license as JSON.
 * getSideLicenseDetails pairs the license object from ConditionEvaluatorImpl with the status
 * computed by VerifyMessage.getLicenseStatus and the raw key text stored in DAO. getSideLicenseKey
 * returns only that stored key. The two inner classes are plain holders whose public fields become
 * the properties of the JSON response.
 */
package de.landevex.apps.jira.portalstyler.rest;

import com.atlassian.annotations.security.UnlicensedSiteAccess;

import de.landevex.apps.jira.portalstyler.condition.ConditionEvaluatorImpl;
import de.landevex.apps.jira.portalstyler.config.DAO;
import de.landevex.apps.jira.portalstyler.side.LicenseData;
import de.landevex.apps.jira.portalstyler.side.VerifyMessage;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/license")
@UnlicensedSiteAccess
@Consumes(MediaType.TEXT_HTML)
@Produces(MediaType.TEXT_PLAIN)
public class PortalStylerRest {
	private static final Logger LOG = LoggerFactory.getLogger(PortalStylerRest.class);

	/**
	 * json mit sidelicense-Daten und sidelizenz
	 */
	@Path("/sidelicense")
    @GET
    @Produces("application/json")
    public Response getSideLicenseDetails() {
		LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
		LicenseDetails licenseDetails = null;
		// The status is computed before the null check because getLicenseStatus maps a null
		// license to LICENSE_MISSING, so the no-license branch still reports a status.
		VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(ourSideLicense);
		// Without a license the response still has every field, with expires null, users 0 and the
		// text fields empty.
		if (ourSideLicense != null) {
			// expires uses the due date's default toString form, and licenseKey repeats the raw
			// stored text rather than anything parsed from it.
			licenseDetails = new LicenseDetails(licenseStatus, ourSideLicense.getDueDate().toString(), ourSideLicense.getUsers(), ourSideLicense.getSSN(), ourSideLicense.getCustomer(), DAO.getSideLicense());
		} else {
			//no license
			licenseDetails = new LicenseDetails(licenseStatus, (String)null, 0, "","", "");
		}
        return Response.ok(licenseDetails).build();
    }

	@Path("/licensekey")
    @GET
    @Produces("application/json")
    public Response getSideLicenseKey() {
		LicenseKey licenseKey = null;
		String res="";
		// A null or an empty stored key both give an empty string, so the response never carries a
		// null licenseKey.
		if (DAO.getSideLicense() == null || "".equals(DAO.getSideLicense())) {
			licenseKey = new LicenseKey("");
		} else {
			licenseKey = new LicenseKey(DAO.getSideLicense());
		}
		return Response.ok(licenseKey).build();
    }

	public class LicenseKey {
    	public String licenseKey;
        public LicenseKey(String licenseKey) {
            this.licenseKey	 = licenseKey;
        }
	}
	public class LicenseDetails {
    	public VerifyMessage.License_Result licenseStatus;
        public String expires;
        public int	users;
        public String SSN;
        public String customer;
        public String licenseKey;
        public LicenseDetails(VerifyMessage.License_Result state, String expires, int users, String SSN, String customer, String licenseKey) {
            this.licenseStatus 	 = state;
            this.expires	 = expires;
            this.users		 = users;
            this.SSN 		 = SSN;
            this.customer    = customer;
            this.licenseKey	 = licenseKey;
        }
	}
}
