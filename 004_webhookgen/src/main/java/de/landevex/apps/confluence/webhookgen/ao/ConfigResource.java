/*
 * Serves the side license as JSON through a REST resource mounted at the root path. The only
 * endpoint, GET /sidelicense, reads the license held by ConditionEvaluatorWebHookImpl. It asks
 * VerifyMessage for a status checked against the server ID, then packs that status and the license
 * fields into a LicenseDetails object for the response. ConfigData is the JAXB holder for the raw
 * license string that DAO reads from plugin settings.
 */
package de.landevex.apps.confluence.webhookgen.ao;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.webhookgen.conditions.ConditionEvaluatorWebHookImpl;
import de.landevex.apps.confluence.webhookgen.side.LicenseData;
import de.landevex.apps.confluence.webhookgen.side.VerifyMessage;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@Path("/")
@Scanned
public class ConfigResource {
	
	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final TransactionTemplate transactionTemplate;
	
	
	@Inject
	public ConfigResource(UserManager userManager, TransactionTemplate transactionTemplate){
		this.userManager = userManager;
		this.transactionTemplate=transactionTemplate;
	}

	/**
	 * Its public fields are serialized as the JSON body of the sidelicense response.
	 */
	public class LicenseDetails{
		
		public LicenseDetails(VerifyMessage.License_Result ls,String date,int users,String SSN,String customer) {
			this.licenseStatus=ls;
			this.expires=date;
			this.users=users;
			this.SSN=SSN;
			this.customer=customer;
		}
		
		public VerifyMessage.License_Result licenseStatus;
		public String expires;
		public int users;
		public String SSN;
		public String customer;
		
	}

	/**
	 * FIELD access lets JAXB bind the private sideLicense field directly, without going through
	 * the accessors.
	 */
	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	public static final class ConfigData {

		@XmlElement
		private String sideLicense;
		
		public String getSideLicense() {
			return sideLicense;
		}

		public void setSideLicense(String sideLicense) {
			this.sideLicense = sideLicense;
		}

	}
	
	@Path("/sidelicense")
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getSideLicenseDetails() {
		
		LicenseData ourSideLicense = ConditionEvaluatorWebHookImpl.getSideLicense();
		// The status is computed before the null check, so it is reported even when no license is
		// loaded.
		VerifyMessage.License_Result licenseStatus=VerifyMessage.getLicenseStatus(ourSideLicense,ConditionEvaluatorWebHookImpl.getOurServerID());
		LicenseDetails licenseDetails=null;
		
		if(ourSideLicense!=null) {
			licenseDetails = new LicenseDetails(licenseStatus,ourSideLicense.getDueDate().toString(),
																	  ourSideLicense.getUsers(),
																	  ourSideLicense.getSSN(),
																	  ourSideLicense.getCustomer());
		}else {
			// Without a license, the response carries the status, a null expiry date, 0 users and
			// empty strings for SSN and customer.
			licenseDetails = new LicenseDetails(licenseStatus,null,0,"","");
		}
		
		return Response.ok(licenseDetails).build();
	}
}
