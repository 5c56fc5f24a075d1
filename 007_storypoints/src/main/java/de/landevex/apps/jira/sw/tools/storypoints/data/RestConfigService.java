/*
 * JSON REST resource behind the plugin's configuration page, exposing two GET endpoints that read
 * but never write. /config wraps the custom field id stored by DAO in a StoryPointsConfig bean.
 * /sidelicense gets the current side license from ConditionEvaluatorImpl and has VerifyMessage
 * derive its status. It then flattens both into a LicenseDetails bean.
 */
package de.landevex.apps.jira.sw.tools.storypoints.data;

import de.landevex.apps.jira.sw.tools.storypoints.conditions.ConditionEvaluatorImpl;
import de.landevex.apps.jira.sw.tools.storypoints.side.LicenseData;
import de.landevex.apps.jira.sw.tools.storypoints.side.VerifyMessage;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The REST resource for accessing information from the config page of the plugin.
 */
@Path("/")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class RestConfigService {
	

    public RestConfigService() {
    }
    
    /**
     * Return the full storage story points configuration.
     */
    @Path("/config")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getConfig() {
    	
    	// DAO turns a missing stored value into an empty string, so the reference is "" when no
    	// field has been chosen. The bean's confirmMessage and sideLicense stay null here.
    	StoryPointsConfig config = new StoryPointsConfig(DAO.getCustomFieldReference());
        return Response.ok(config).build();
        
    }
    
    // Inner class whose public fields make up the /sidelicense response body. It is non-static, so
    // each instance is tied to the enclosing resource.
    public class LicenseDetails {
    	public VerifyMessage.License_Result licenseStatus;
    	
    	public String expires;
    	public int users;
    	public String SSN;
    	public String customer;
    	
    	public LicenseDetails(VerifyMessage.License_Result licenseStatus, String expires, int users, String SSN, String customer) {
			this.licenseStatus = licenseStatus;
			this.expires = expires;
			this.users = users;
			this.SSN = SSN;
			this.customer = customer;
    	}
    }
    
    /**
     * Return the status of the storage license information
     */
    @Path("/sidelicense")
    @GET
    @Produces({MediaType.APPLICATION_JSON})
    public Response getSideLicenseDetails() {
    	
    	// Overall License status for display in the settings page.
    	final LicenseData ourSideLicense = ConditionEvaluatorImpl.getSideLicense();
    	// The status is derived before the null check, so getLicenseStatus is also handed a null
    	// license when none is set.
    	final VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(ourSideLicense);
    	
    	LicenseDetails licenseDetails = null;
    	
    	// Without a license the frontend still gets a full object: null expiry, zero users, and
    	// empty SSN and customer, beside the derived status.
    	if (ourSideLicense != null) {
    		// The expiry is sent as the due date's toString text, so its format follows that type
    		// rather than a fixed pattern.
    		licenseDetails = new LicenseDetails(licenseStatus,
    											ourSideLicense.getDueDate().toString(), 
    											ourSideLicense.getUsers(),
    											ourSideLicense.getSSN(),
    											ourSideLicense.getCustomer());
    	} else {
    		//preparing empty licenseDetails for the frontend
    		licenseDetails = new LicenseDetails(licenseStatus, null, 0, "", "");
    	}
    	
	    return Response.ok(licenseDetails).build();
    }
}
