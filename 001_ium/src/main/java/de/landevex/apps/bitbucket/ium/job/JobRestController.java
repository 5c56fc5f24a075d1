/*
 * Offers the same endpoint set as the daily controller, but under /job and for IUMClusterJob:
 * reading and updating config, scheduling and unscheduling, a manual run through runnow and
 * polling through jobcheck. A manual run passes enable_groups and an inactivity interval in
 * milliseconds to IUMClusterJob.doProcessingJob on a LocalThread, then saves each ProcessResult
 * through jobResultRepository. Run state lives in the static localThread, which every instance
 * shares and jobcheck reads. On these paths injectService is called only with the repositories,
 * the security service and the user admin service.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.status.JobDetails;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Path("/job")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobRestController {
		
	private static final Logger LOG = LoggerFactory.getLogger(JobRestController.class);

	@ComponentImport 
	private final AuthenticationContext authenticationContext;
	@ComponentImport
	private SecurityService securityService;
	@ComponentImport
	private UserAdminService userAdminService;
	@ComponentImport
	private PermissionService permissionService;
	@ComponentImport
	private final UserManager userManager;
	
	private final PocketRepository pocketRepository;
	private JobResultRepository jobResultRepository;
	
	private final MonitorJobRunner monitorJobRunner;
	
	@Inject
	public JobRestController(MonitorJobRunner monitorJobRunner,
			PocketRepository pocketRepository, JobResultRepository jobResultRepository,
			SecurityService securityService, PermissionService permissionService,
			UserAdminService userAdminService, AuthenticationContext authenticationContext,
			UserManager userManager) 
	{
		this.monitorJobRunner = monitorJobRunner;
		this.pocketRepository = pocketRepository;
		this.jobResultRepository = jobResultRepository;
		this.permissionService = permissionService;
		this.securityService = securityService;
		this.userAdminService = userAdminService;
		this.authenticationContext = authenticationContext;
		this.userManager = userManager;
	}
	
	// Returns the stored interval and start settings together with the enabled and disabled group
	// settings. Working state, job details, one "jobDetailsN" entry per job under the runner key
	// and, only while working, the run dates come from MonitorJobRunner, with nulls turned into
	// empty strings.
	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig() {
		
		Map<String,String> map = new HashMap<>();
		map.put("repeat_interval", DAO.getRepeatInterval());
		map.put("starting_from", DAO.getStartingFrom());
		map.put("enable_groups", DAO.getIUMGroups());
		map.put("disable_groups", DAO.getIUMGroupsDisabled());
		
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMClusterJob.class)) );		

		if (monitorJobRunner.getJobDetails(IUMClusterJob.class)!=null) {
			 map.put("jobDetails", convert2String( monitorJobRunner.getJobDetails(IUMClusterJob.class) ) );
		}
		
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMClusterJob.class);	
		if (details!=null) {
			for(int i=0; i<details.size(); i++)
				map.put( "jobDetails"+i , details.get(i).toString() );
		}
		
		if ( monitorJobRunner.isWorking(IUMClusterJob.class) ) {
			map.put("lastRunForJob", convert2String( monitorJobRunner.getLastRunForJob(IUMClusterJob.class) ) );
			map.put("lastSuccessfulRunForJob", convert2String( monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class) ) );
			map.put("nextRunDate", convert2String( monitorJobRunner.getNextRunDate(IUMClusterJob.class) ) );
		}
		
		return Response.ok(map).build();
	}
	
	// Updates only the interval and start values, not the group settings, then returns the
	// configuration through getCurrentConfig.
	@Path("/config")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(@QueryParam("repeat_interval") final String repeatinterval ,
			@QueryParam("starting_from") final String startingFrom ) 
	{
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		DAO.updateRepeatInterval( repeatinterval );
		DAO.updateStartingFrom( startingFrom );
		return getCurrentConfig();
	}
	
	
	// Unschedules, injects services into the IUMClusterJob singleton and hands that same instance
	// to doSchedule with createFakeIUMJobData. A scheduler failure returns 400 with its message.
	@Path("/start")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMClusterJob.class);
			IUMClusterJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
			IUMClusterJob.getInstance().injectService(permissionService);
		    final String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMJobData(), 
		    												  IUMClusterJob.getInstance());
		    if (LOG.isDebugEnabled()) {
		      LOG.debug("jobKey= " + jobKey );
		    }
   			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}
	
	// Removes the cluster job schedule; a manual run held in localThread keeps going.
	@Path("/stop")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMClusterJob.class);
   			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// The last manual run, shared by every instance and kept after it ends so jobcheck can read
	// its result.
	private static LocalThread localThread = null;

	@Path("/runnow")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob()  {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// The check and the new assignment happen under one class lock, and the constructor
		// already sets isWorking, so concurrent runnow calls start at most one run.
		synchronized (JobRestController.class) {
    	if (localThread!=null && localThread.isWorking) {
    		final String response = "{\"message\":\"processing\"}"; 
    		return Response.ok(response).build();
    	}
		// Long.parseLong throws NumberFormatException for a missing or non-numeric setting, which
		// the catch below turns into a 500. A setting of 30 gives 30*60*1000 = 1,800,000 ms.
		try { 
			// inactivity duration is configured in minutes
			final long duration = Long.parseLong( DAO.getInactivityDuration() ) * 60 * 1000;

			final Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			parameters.put("enable_groups", DAO.getIUMGroups() );
			parameters.put("inactivity_interval", duration );
			ApplicationUser currentUser = authenticationContext.getCurrentUser();
			// With no current user the stored name is "IUMPlugin", while the thread keeps the
			// ApplicationUser object itself, which may then be null.
			parameters.put("current_user", currentUser!=null ? currentUser.getName() : "IUMPlugin" );
			IUMClusterJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
    		localThread = new LocalThread( currentUser, parameters );
    		localThread.start();
    		final String response = "{\"message\":\"processing\"}"; 
    		return Response.ok(response).build();
    	} catch (Exception e) {
    		final String response = "{\"message\":\""+e.getMessage()+"\"}"; 
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}
	
	// Reports the last manual run: "not stating" if none was started, "processing" while it works,
	// a 500 with errorMessage on failure, and otherwise the result list.
	@Path("/jobcheck")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsCheckJob()  {
    	if (localThread==null) {
    		final String response = "{\"message\":\"not stating\"}";
    		return Response.ok(response).build();
    	}    	
    	if (localThread.isWorking) {
    		final String response = "{\"message\":\"processing\"}"; 
    		return Response.ok(response).build();
    	}
		try {
    		// The error is checked first, so a failure while saving wins over results already
    		// published.
    		if (localThread.errorMessage != null) {
        		final String response = "{\"message\":\""+localThread.errorMessage+"\"}"; 
    			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
    		}	
			return Response.ok(localThread.processResultList).build();
    	} catch (Exception e) {
    		final String response = "{\"message\":\""+e.getMessage()+"\"}"; 
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}	

	
	// Runs one manual cluster job off the request thread and keeps its elapsed time as a field.
	// run writes state through localThread, which is this thread while isWorking holds.
	class LocalThread  extends Thread {
		Map<String, Serializable> parameters;
		ApplicationUser currentUser;
		List<ProcessResult> processResultList = null;
		long elapsedTime;
    	String errorMessage;
    	/**
    	 * volatile, so request threads see the false written by the worker in finally.
    	 */
    	volatile boolean isWorking;
    	
		public LocalThread(ApplicationUser currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			this.isWorking = true;
			this.errorMessage = null;
		}		
		public void run() {
       	  	 try {
       	  		 	final long startTime = System.currentTimeMillis();
       	  		 	
       	  		 	localThread.isWorking = true;
       	  		 	IUMClusterJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
       	  		 	
       	  		 	List<ProcessResult> processResultList =  IUMClusterJob.getInstance().doProcessingJob(parameters);
       	  		 	
      	  		 	final long stopTime = System.currentTimeMillis();
      	  		 	// Counts injection and doProcessingJob, not the saving that follows.
      	  		 	elapsedTime = stopTime - startTime;      	  		 	
       	  		 	// Published before saving. If saving throws, errorMessage is also set and
       	  		 	// jobcheck reports the error.
       	  		 	localThread.processResultList = processResultList;
       	  		 	
       	  		 	doSaveProcessResultList(processResultList,parameters,elapsedTime);
       	  		 	
       			} catch (Exception e) {
       				LOG.error("Exception: " + e.getMessage(), e);
       				try {
       					localThread.errorMessage = e.getMessage();
       				} catch (Exception ex) {
       					LOG.error("Exception: " + ex.getMessage(),ex);
       					throw new RuntimeException(ex);
       				}	
       			} finally {
       				// Cleared on success and on failure, so runnow can start another run.
       				localThread.isWorking = false;
       			}	          
		}		
	}

    // Saves one JobResult per ProcessResult, all carrying the current_user name from parameters
    // and the same total elapsed time. Two results after 900 ms give two records, each with 900.
    public void doSaveProcessResultList(final List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime ) {
   		String currentUser = (String) parameters.get("current_user") ;
  	  	for (ProcessResult processResult : processResultList) {
  	  		jobResultRepository.save( JobResultDTO.createJobResult(processResult, currentUser, elapsedTime ) );
  	  	}
    }	
	
	// A null remote user, as for an anonymous request, yields false, and so a 403 on every guarded
	// endpoint.
	private boolean isAdmin() {
		UserProfile user = userManager.getRemoteUser();
		return user != null && userManager.isAdmin(user.getUserKey());
	}

   private <T> String convert2String(T t) {
	 	return t!=null ? t.toString() : "";
   }	
}
