/*
 * Exposes two read-only REST GET endpoints that report the app's license state and export its
 * whole configuration as one JSON document. The license endpoint and the export both build a
 * LicenseDetails through getLicenseDetails, which reads the side license held by
 * ConditionEvaluatorIUMImpl and the stored key from DAO. The export gathers DAO configuration
 * maps, adds live status and next-run times from the four injected job services, and appends the
 * logger level read through a logging service. That logging service is looked up from the
 * container when the resource is constructed.
 */
package de.landevex.apps.confluence.ium.config;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.spring.container.ContainerManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.job.JobClusterService;
import de.landevex.apps.confluence.ium.job.JobDailyEventService;
import de.landevex.apps.confluence.ium.job.JobSyncService;
import de.landevex.apps.confluence.ium.job.JobWatchService;
import de.landevex.apps.confluence.ium.side.LicenseData;
import de.landevex.apps.confluence.ium.side.VerifyMessage;
import de.landevex.apps.confluence.ium.util.ReflectionLoggingConfigService;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Root path of this resource, so the two endpoints are reached as sidelicense and export directly
 * under the plugin's REST base.
 */
@Path("/")
@Component
public class ConfigResource {
    
        private static final Logger LOG = LoggerFactory.getLogger(ConfigResource.class);
        
	/**
	 * Written into every export as pluginKey, so an exported document names the app it came from.
	 */
	private static final String PLUGIN_KEY = "de.landevex.apps.confluence.IUM.IUM4Confluence";
	
	@ComponentImport
	private final UserManager userManager;

	private PluginSettings pluginSettings;
        
        private final JobClusterService jobClusterService;
        private final JobSyncService jobSyncService;
        private final JobWatchService jobWatchService;
        private final JobDailyEventService jobDailyEventService;
        
        /**
         * Wraps the container's loggingConfigService component, which is fetched by name in the
         * constructor rather than injected; getLoggerLevelMap reads from it.
         */
        private ReflectionLoggingConfigService loggingConfigService;
	
	@Inject
	public ConfigResource(UserManager userManager, JobClusterService jobClusterService,
                JobSyncService jobSyncService, JobWatchService jobWatchService,
                JobDailyEventService jobDailyEventService)
	{
	    this.userManager = userManager;
	    this.jobClusterService = jobClusterService;
	    this.jobSyncService = jobSyncService;
	    this.jobWatchService = jobWatchService;
	    this.jobDailyEventService = jobDailyEventService;
            loggingConfigService = new ReflectionLoggingConfigService(ContainerManager.getComponent("loggingConfigService"));
	}
	
	/**
	 * Carries the license facts shared by both endpoints: sidelicense returns the object itself as
	 * the response entity, while the export flattens it into a string map.
	 */
	public class LicenseDetails {
            public VerifyMessage.License_Result  licenseStatus;
            public String expires;
            public int users;
            public String SSN;
            public String customer;
            public String licenseKey;

            public LicenseDetails(VerifyMessage.License_Result licenseStatus,
                                            String expires, int users, String SSN,
                                            String customer, String licenseKey) {
                this.licenseStatus = licenseStatus;
                this.expires = expires;
                this.users = users;
                this.SSN = SSN;
                this.customer = customer;
                this.licenseKey = licenseKey;
            }
	}
	
	/**
	 * SDF renders the license due date as a date only, while ExSDF adds the time of day for job
	 * next-run times in the export.
	 */
	private static String PATTERN = "yyyy-MM-dd";
	private static SimpleDateFormat SDF = new SimpleDateFormat(PATTERN);
        private static SimpleDateFormat ExSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Returns the current license details; when no side license exists it still answers with a
	 * status and empty placeholder fields.
	 */
	@Path("/sidelicense")
	@GET
	@Produces({ MediaType.APPLICATION_JSON })
	public Response getSideLicenseDetails()
	{
            LicenseDetails licenseDetails = getLicenseDetails();
            return Response.ok(licenseDetails).build();
	}
        
        @GET
        @Path("/export")
        public Response exportSettings() {
           try {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                
                Map<String, String> mainConfigurationMap = DAO.getMainConfigurationMap();
                boolean isTrial = ConditionEvaluatorIUMImpl.isFreeVersion();
                // The trial flag is stored as the text true or false, matching the other
                // string-valued entries in the map.
                mainConfigurationMap.put("isTrial", Boolean.toString(isTrial));
                // The enhanced entry appears only when a side license exists; it is true when that
                // license's app key contains the text Enhanced.
                if(ConditionEvaluatorIUMImpl.getSideLicense()!=null) mainConfigurationMap.put("enhanced", Boolean.toString(ConditionEvaluatorIUMImpl.getSideLicense().getAppKey().contains("Enhanced")));
                
                Map<String, String> advConfigurationMap = DAO.getAdvConfigurationMap();
                advConfigurationMap.put("workingDailyJob", Boolean.toString(jobDailyEventService.isWorking()));
                // Each job section gets its working flag unconditionally, but nextRunDate only
                // when the job reports a scheduled date, so that key can be absent from a section.
                if(jobDailyEventService.getNextRunDate()!=null) advConfigurationMap.put("nextRunDate", ExSDF.format(jobDailyEventService.getNextRunDate()));
                
                Map<String, String> auditReportConfigurationMap = DAO.getAuditReportConfigurationMap();
                
                Map<String, String> designConfigurationMap = DAO.getDesignConfigurationMap();
                
                Map<String, String> licenseDetailsConfigurationMap = getLicenseDetailsMap();
                
                Map<String, String> loggerLevelConfigurationMap = getLoggerLevelMap();
               
                Map<String, String> automaticRemovalConfigurationMap = DAO.getAutomaticRemovalConfigurationMap();
                automaticRemovalConfigurationMap.put("workingJob", Boolean.toString(jobClusterService.isWorking()));
                if(jobClusterService.getNextRunDate()!=null) automaticRemovalConfigurationMap.put("nextRunDate", ExSDF.format(jobClusterService.getNextRunDate()));
                
                Map<String, String> automaticUserSyncConfigurationMap = DAO.getAutomaticUserSyncConfigurationMap();
                automaticUserSyncConfigurationMap.put("workingSyncJob", Boolean.toString(jobSyncService.isWorking()));
                if(jobSyncService.getNextRunDate()!=null) automaticUserSyncConfigurationMap.put("nextRunDate", ExSDF.format(jobSyncService.getNextRunDate()));
                
                Map<String, String> groupLevelRemovalConfigurationMap = DAO.getGroupLevelRemovalConfigurationMap();
                groupLevelRemovalConfigurationMap.put("watcherJob", Boolean.toString(jobWatchService.isWorking()));
                if(jobWatchService.getNextRunDate()!=null) groupLevelRemovalConfigurationMap.put("nextRunDate", ExSDF.format(jobWatchService.getNextRunDate()));
                
                
                Map<String, String> samlConfigurationMap = DAO.getSAMLConfigurationMap();
                
                JsonObject jsonResponse = new JsonObject();
                jsonResponse.addProperty("pluginKey", PLUGIN_KEY);
                jsonResponse.add("MainConfiguration", gson.toJsonTree(mainConfigurationMap));
                jsonResponse.add("AdvancedConfiguration", gson.toJsonTree(advConfigurationMap));
                jsonResponse.add("DesignConfiguration", gson.toJsonTree(designConfigurationMap));
                jsonResponse.add("loggerLevelConfiguration", gson.toJsonTree(loggerLevelConfigurationMap));
                jsonResponse.add("licenseDetailsConfiguration", gson.toJsonTree(licenseDetailsConfigurationMap));
                jsonResponse.add("AutomaticRemovalConfiguration", gson.toJsonTree(automaticRemovalConfigurationMap));
                jsonResponse.add("GroupLevelRemovalConfiguration", gson.toJsonTree(groupLevelRemovalConfigurationMap));
                jsonResponse.add("AutomaticUserSyncConfiguration", gson.toJsonTree(automaticUserSyncConfigurationMap));
                jsonResponse.add("SAMLSSOConfiguration", gson.toJsonTree(samlConfigurationMap));
                jsonResponse.add("AuditReportConfiguration", gson.toJsonTree(auditReportConfigurationMap));
                
                // Sums the entry counts of all ten section maps, including the status keys added
                // above; pluginKey and totalSettings themselves are not counted. For example,
                // sections of 3, 4 and 2 entries would add 9 to the total.
                jsonResponse.addProperty("totalSettings", mainConfigurationMap.size() + advConfigurationMap.size() +
                        designConfigurationMap.size() + licenseDetailsConfigurationMap.size() + loggerLevelConfigurationMap.size()+
                        automaticRemovalConfigurationMap.size() + automaticUserSyncConfigurationMap.size() +
                        groupLevelRemovalConfigurationMap.size() + samlConfigurationMap.size() + auditReportConfigurationMap.size());
                
                return Response.ok(gson.toJson(jsonResponse)).build();

            } catch (Exception e) {
                // Any failure while collecting or serializing becomes a 500 whose body is an error
                // object built by string concatenation around the exception message.
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity("{\"error\": \"Failed to export settings: " + e.getMessage() + "\"}")
                        .build();
            }
        }
        
        /**
         * The status is computed before the null check, so VerifyMessage decides the status even
         * when no side license is loaded.
         */
        private LicenseDetails getLicenseDetails(){
            LicenseData ourSideLicense = ConditionEvaluatorIUMImpl.getSideLicense();
            VerifyMessage.License_Result licenseStatus = VerifyMessage.getLicenseStatus(ourSideLicense, ConditionEvaluatorIUMImpl.getOurServerID());
            
            LicenseDetails licenseDetails = null;
            if (ourSideLicense != null)
            {
                    // The license key comes from the value DAO has stored, not from the parsed
                    // LicenseData; the due date is formatted with SDF.
                    licenseDetails = new LicenseDetails(licenseStatus, SDF.format(ourSideLicense.getDueDate()), ourSideLicense.getUsers(), ourSideLicense.getSSN(), ourSideLicense.getCustomer(), DAO.getSideLicense());
            }
            else
            {
                    // Without a license, expires is null, users is 0 and the text fields are empty
                    // strings.
                    licenseDetails = new LicenseDetails(licenseStatus, null, 0, "", "", "");
            }
            return licenseDetails;
        }
        
        /**
         * Flattens LicenseDetails into strings for the export: the status becomes its enum
         * constant name and users its decimal text, for example 0 becomes "0". The map always has
         * six entries, even when expires is null.
         */
        private Map<String, String> getLicenseDetailsMap() {
            LicenseDetails licenseDetails = getLicenseDetails();
            Map<String, String> licenseDetailsMap = new HashMap<>();
            licenseDetailsMap.put("licenseStatus", licenseDetails.licenseStatus.name());
            licenseDetailsMap.put("expires", licenseDetails.expires);
            licenseDetailsMap.put("users", String.valueOf(licenseDetails.users));
            licenseDetailsMap.put("SSN", licenseDetails.SSN);
            licenseDetailsMap.put("customer", licenseDetails.customer);
            licenseDetailsMap.put("licenseKey", licenseDetails.licenseKey);
            return licenseDetailsMap;
        }
        
        /**
         * Reads the level configured for the app's root package and returns it as the single entry
         * under the key logger.
         */
        private Map<String, String> getLoggerLevelMap() {
            String level = loggingConfigService.getLevelForLogger("de.landevex.apps.confluence.ium");
            Map<String, String> loggerLevelMap = new HashMap<>();
            loggerLevelMap.put("logger", level);
            return loggerLevelMap;
        }
}
