/*
 * Exposes admin REST endpoints under /sjob that read and change the sync settings held by DAO,
 * schedule or unschedule IUMSyncJob through MonitorJobRunner, and run the job at once on a
 * background thread. The run-now path has a fixed order: runNowsJob builds the parameters and
 * starts a LocalThread, the thread fills the job's services, runs doProcessingJob and saves each
 * result to JobResultRepository, and runNowsCheckJob polls the shared static localThread for its
 * state. The job-results endpoints read stored results back from the repository as JobResultDTO
 * lists.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.DisabledUserManager;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.servlet.ServletHelper;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/sjob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobSyncRestController {
	private static final Logger LOG = LoggerFactory.getLogger(JobSyncRestController.class);
	
	// Public constants for other code to use; no method in this class reads them.
	public static final String PLUGIN_KEY = "de.landevex.apps.confluence.IUM.IUM4Confluence";
    public static final String GROUP_ID = "de.landevex.apps.confluence.ium.job";
    
	@ComponentImport
	private final LocalNotificationService notificationService;
	
	// Fetched through ComponentLocator in the constructor rather than passed in, then handed to
	// the IUMSyncJob singleton before each run.
	private final DisabledUserManager disabledUserManager;
	
	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	
	private final JobResultRepository jobResultRepository;
	private final HelperTrialProcessing helperTrialProcessing;
	@ComponentImport
	private final UserManager userManager;
	
	@Inject
    public JobSyncRestController(final MonitorJobRunner monitorJobRunner, final JobResultRepository jobResultRepository, final IUMHelperService helperService, final IUMHelperCacheService iumHelperCacheService, final LocalNotificationService notificationService, final HelperTrialProcessing helperTrialProcessing, final UserManager userManager) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.notificationService = notificationService;
        this.helperTrialProcessing = helperTrialProcessing;
        this.userManager = userManager;
        
        // Looked up at construction time, so DisabledUserManager must already be available when
        // this component is created.
        this.disabledUserManager = ComponentLocator.getComponent(DisabledUserManager.class);
    }

	
	@Path("/config")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getCurrentConfig() {
        // Every value is a string, so the flag and the scheduler objects are turned into text with
        // String.valueOf and toString.
        Map<String, String> map = new HashMap<String, String>();
        map.put("repeat_interval", DAO.getSyncRepeatInterval());
        map.put("starting_from", DAO.getSyncStartingFrom());
        map.put("syncCronExpression", DAO.getSyncCronExpression());
        
        map.put("enable_groups", DAO.getIUMGroups());
        
        map.put("disable_groups", DAO.getIUMGroupsDisabled());
        
        map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMSyncJob.class)));
        if (monitorJobRunner.getJobDetails(IUMSyncJob.class) != null) {
        	map.put("jobDetails", monitorJobRunner.getJobDetails(IUMSyncJob.class).toString());
        }
        
        // Each job for the runner key gets its own numbered key, so two jobs give jobDetails0 and
        // jobDetails1 next to the single jobDetails entry.
        List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMSyncJob.class);
        if (details != null) {
        	for(int i=0; i<details.size(); i++) {
        		map.put("jobDetails"+i, details.get(i).toString());
        	}
        }
        
        // Last-run and next-run times are added only while the job counts as working.
        if (monitorJobRunner.isWorking(IUMSyncJob.class)) {
        	map.put("lastRunForJob", monitorJobRunner.getLastRunForJob(IUMSyncJob.class).toString());
        	map.put("lastSuccessfulRunForJob", monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class).toString());
        	map.put("nextRunDate", monitorJobRunner.getNextRunDate(IUMSyncJob.class).toString());
        }
        
        return Response.ok(map).build();
    }
	
	@Path("/config")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval, @QueryParam("starting_from") String startingFrom, @QueryParam("removalCronExpression") String removalCronExpression) {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        DAO.updateSyncRepeatInterval(repeatinterval);
        DAO.updateSyncStartingFrom(startingFrom);
        // The three values are written one after another with no check between them, and the
        // refreshed settings are then read back and returned.
        DAO.updateSyncCronExpression(removalCronExpression);
        
        return getCurrentConfig();
    }
	
	
	@Path("/start")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response startDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
		try {
			// Removes any existing schedule first, so each call leaves a single freshly scheduled
			// job.
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			// The singleton needs its services set before scheduling, because it runs later on the
			// scheduler's thread and not inside this request.
			IUMSyncJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
			
			IUMSyncJob.getInstance().injectService(disabledUserManager);
			
			// Uses the debug job data from createFakeIUMSyncJobData instead of the normal sync
			// data that JobSyncService uses.
			String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMSyncJobData(), IUMSyncJob.getInstance());
	    	if (LOG.isDebugEnabled()) {
	    		LOG.debug("jobKey= "+jobKey);
	    	}
	    	return Response.ok("success").build();
		} catch(SchedulerServiceException e) {
			// A scheduler failure becomes a 400 response whose body is the exception message.
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}	
	}
	
	@Path("/stop")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response stopDebugJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
		try {
			monitorJobRunner.doUnSchedule(IUMSyncJob.class);
	    	return Response.ok("success").build();
		} catch(SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}	
	}
	
	
	// A non-static inner class, so run can reach this controller's injected services and
	// doSaveProcessResultList.
	class LocalThread extends Thread {
		
		Map<String,Serializable> parameters;
		ConfluenceUser currentUser;
		List<ProcessResult> processResultList = null;
		String errorMessage;
		boolean isWorking;
		
		public LocalThread(ConfluenceUser currentUser, Map<String,Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			isWorking = false;
			errorMessage = null;
		}
		
		/**
		 * Reads and writes the shared static localThread, not this, so its status is what
		 * runNowsCheckJob reports.
		 */
		@Override
		public void run() {

			try {
				long startTime = System.currentTimeMillis();
				
				JobSyncRestController.localThread.isWorking = true;
				
				IUMSyncJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
				IUMSyncJob.getInstance().injectService(disabledUserManager);
				
				// runNowsJob has already stored the same name, or "IUMPlugin" for an anonymous
				// caller; this only repeats it for a known user.
				if (currentUser != null) {
					parameters.put("current_user", currentUser.getName());
				}
				
				List<ProcessResult> processResultList = IUMSyncJob.getInstance().doProcessingJob(parameters);
				
				long stopTime = System.currentTimeMillis();
				long elapsedTime = stopTime - startTime;
				
				// The list is published before saving, so a caller polling during the save still
				// sees processing, because isWorking is cleared only in finally.
				JobSyncRestController.localThread.processResultList = processResultList;
				
				doSaveProcessResultList(processResultList, parameters, elapsedTime);
				
			} catch(Exception e) {
				// Any failure, including one while saving, is logged and its message kept for
				// runNowsCheckJob to return as a 500.
				LOG.error("Exception: "+e.getMessage(), e);
				try {
					JobSyncRestController.localThread.errorMessage = e.getMessage();
				} catch(Exception re) {
					LOG.error("Exception: "+re.getMessage(), re);
					throw new RuntimeException(re);
				}
			} finally {
				// Always runs, so the check endpoint cannot stay at processing after the thread
				// ends.
				JobSyncRestController.localThread.isWorking = false;
			}
			
		}
	}
	
	// Holds the most recent run-now thread, shared by all requests; stays null until the first
	// run.
	private static JobSyncRestController.LocalThread localThread = null;
	
	/**
	 * Get List<ProcessResult>  --> List<JobResultDTO>  & save into repository
	 * */
	@Path("/runnow")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsJob() {
        if (!ServletHelper.isAdmin(userManager)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
		// Locks the class so two admins cannot both pass the busy check and start two threads.
		synchronized (JobSyncRestController.class) {
		if ((JobSyncRestController.localThread != null) && (JobSyncRestController.localThread.isWorking)) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}
		
		try {
			//settings
			long duration = Long.parseLong(DAO.getInactivityDuration())*60*1000;
			
			Map<String,Serializable> parameters = new HashMap<String,Serializable>();

			parameters.put("source_all_groups", DAO.getSyncAllSrcGoups());
			parameters.put("target_all_group", DAO.getSyncAllTargetGoups());
			parameters.put("inactivity_interval", duration);
			
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			
			// Falls back to "IUMPlugin" when no user is bound to the request thread;
			// doSaveProcessResultList reads this key as the result's author.
			parameters.put("current_user", currentUser!=null? currentUser.getName() : "IUMPlugin");
			
			localThread = new JobSyncRestController.LocalThread(currentUser, parameters);
			// Set before start so a check made right after this call sees processing even if the
			// thread has not begun.
			localThread.isWorking = true;
			localThread.start();
			
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		} catch(Exception e) {
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		
		}
	}
	
	
	/**
	 * Get Job result when it is finished...
	 * */
	@Path("/jobcheck")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response runNowsCheckJob() {

		// No run has been started since the class was loaded.
		if (localThread == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		
		if (localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		} else {
			try {
				// A failed run is checked before the list, because processResultList stays unset
				// when the job threw.
				if (localThread.errorMessage != null) {
					String response = "{\"message\":\"" + localThread.errorMessage + "\"}";
					return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
				}
				
				return Response.ok(localThread.processResultList).build();
			} catch(Exception e) {
				String response = "{\"message\":\"" + e.getMessage() + "\"}";
				return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
		}
	}
	
	
	
	// Saves one repository row per ProcessResult, each stamped with the same user and the whole
	// run's elapsed milliseconds, so three results from a 4000 ms run give three rows, each with
	// 4000.
	private void doSaveProcessResultList(final List<ProcessResult> processResultList, final Map<String,Serializable> parameters, long elapsedTime) {
		String currentUser = (String) parameters.get("current_user");

		for (ProcessResult processResult : processResultList) {
			jobResultRepository.save(
					JobResultDTO.createJobResult(processResult, currentUser, elapsedTime)
					);
		}
	}
	
	
	@Path("/jobresults")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLatestJobResults() {
		
		if (jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		
		// Asks the repository for results with the bounds 0 and 10 and turns each stored entity
		// into a DTO.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(0, 10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		
		
		return Response.ok(jobResultDTOList).build();
	}
	
	@Path("/jobtest")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTestJobResults(@QueryParam("PROCESS") String process) {
		
		if (jobResultRepository == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		// Wraps the PROCESS query value in a one-element array so the repository filters results
		// by that process name.
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResultRepository.findAll(new String[] {process}, 0, 10))
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		
		
		return Response.ok(jobResultDTOList).build();
	}
	
}
