/*
 * Exposes REST endpoints under /djob for a daily job. They read and update its stored interval and
 * start settings, schedule or unschedule it through MonitorJobRunner, and run it at once on a
 * background thread. A manual run goes runnow → LocalThread.run → IUMDailyJob.doProcessingJob →
 * doSaveProcessResultList. jobcheck later reads the outcome from the static localThread field,
 * which every instance shares. Before scheduling or running, each path injects the repositories
 * and services into the IUMDailyJob singleton. GET config, jobcheck and jobresults are the only
 * endpoints that answer without the isAdmin check.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.permission.PermissionService;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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

@Path("/djob")
@Consumes({MediaType.TEXT_HTML, MediaType.APPLICATION_JSON})
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobDailyRestController {
		
	private static final Logger LOG = LoggerFactory.getLogger(JobDailyRestController.class);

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
	private final JobResultRepository jobResultRepository;
	
	private final MonitorJobRunner monitorJobRunner;
	
	@Inject
	public JobDailyRestController(MonitorJobRunner monitorJobRunner,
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
	
	// Builds a flat string map with the two stored daily settings, whether the job is working, its
	// job details and one "jobDetailsN" entry per job under the runner key. Only while the job is
	// working does it add the last run, the last successful run and the next run date.
	// convert2String turns null values into empty strings.
	@Path("/config")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig() {
		
		Map<String,String> map = new HashMap<>();
		map.put("daily_repeat_interval", DAO.getDailyRepeatInterval());
		map.put("daily_starting_from", DAO.getDailyStartingFrom());
		
		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMDailyJob.class)) );		

		if (monitorJobRunner.getJobDetails(IUMDailyJob.class)!=null) {
			 map.put("jobDetails", convert2String( monitorJobRunner.getJobDetails(IUMDailyJob.class) ) );
		}
		
		// With two jobs under the runner key, the map gets jobDetails0 and jobDetails1, each
		// holding that job's toString.
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMDailyJob.class);	
		if (details!=null) {
			for(int i=0; i<details.size(); i++)
				map.put( "jobDetails"+i , details.get(i).toString() );
		}
		
		if ( monitorJobRunner.isWorking(IUMDailyJob.class) ) {
			map.put("lastRunForJob", convert2String( monitorJobRunner.getLastRunForJob(IUMDailyJob.class) ) );
			map.put("lastSuccessfulRunForJob", convert2String( monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyJob.class) ) );
			map.put("nextRunDate", convert2String( monitorJobRunner.getNextRunDate(IUMDailyJob.class) ) );
		}
		
		return Response.ok(map).build();
	}
	
	// Passes both query values to DAO as given, even when a parameter is absent and so null, then
	// answers with getCurrentConfig so the response shows what is now stored. The schedule itself
	// is not touched here.
	@Path("/config")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(@QueryParam("repeat_interval") final String repeatinterval ,
			@QueryParam("starting_from") final String startingFrom ) 
	{
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		DAO.updateDailyRepeatInterval( repeatinterval );
		DAO.updateDailyStartingFrom( startingFrom );
		return getCurrentConfig();
	}

	// Unschedules first and then schedules the singleton with data from
	// JobDataUtils.createFakeIUMDailyJobData. A SchedulerServiceException from either call becomes
	// a 400 carrying its message.
	@Path("/start")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);
			// Services go into the singleton before scheduling because doSchedule is handed this
			// same instance.
			IUMDailyJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
			IUMDailyJob.getInstance().injectService(permissionService);
		    final String jobKey = monitorJobRunner.doSchedule(JobDataUtils.createFakeIUMDailyJobData(), 
		    												  IUMDailyJob.getInstance());
		    if (LOG.isDebugEnabled()) {
		      LOG.debug("jobKey= " + jobKey );
		    }
   			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}
	
	// Removes the daily schedule only; a manual run held in localThread keeps going.
	@Path("/stop")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMDailyJob.class);
   			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// Holds the most recent manual run. Being static, it is the same for every controller instance
	// and for jobcheck. It stays set after the run ends so its result can still be read.
	private static LocalThread localThread = null;

	@Path("/runnow")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob()  {
		if (!isAdmin()) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// The isWorking check and the assignment of a new thread happen under one class lock, so
		// two concurrent runnow calls cannot both start a run. isWorking is already true after the
		// constructor, so a second caller sees the run as busy even before run() begins.
		synchronized (JobDailyRestController.class) {
    	if (localThread!=null && localThread.isWorking) {
    		final String response = "{\"message\":\"processing\"}"; 
    		return Response.ok(response).build();
    	}
		try { 
			final Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			parameters.put("daily_repeat_interval", DAO.getDailyRepeatInterval() );
			parameters.put("daily_starting_from", DAO.getDailyStartingFrom() );
			// Calls without a current user are recorded under the name "IUMPlugin".
			final String currentUser = authenticationContext.getCurrentUser()!=null ? authenticationContext.getCurrentUser().getName() : "IUMPlugin";
			parameters.put("current_user", currentUser );
			IUMDailyJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
			IUMDailyJob.getInstance().injectService(permissionService);
    		localThread = new LocalThread( currentUser, parameters );
    		localThread.start();
    		final String response = "{\"message\":\"processing\"}"; 
    		return Response.ok(response).build();
    	} catch (Exception e) {
    		// Any exception while preparing or starting the thread becomes a 500, with the message
    		// placed inside the JSON text.
    		final String response = "{\"message\":\""+e.getMessage()+"\"}"; 
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}
	
	// Reports the last manual run: "not stating" if none was started, "processing" while isWorking
	// holds, a 500 with errorMessage if the run failed, and otherwise the result list.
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
    		// errorMessage is checked before the results, so a run that produced results but then
    		// failed while saving them is reported as failed.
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
	
	// Maps each JobResult returned by findAll(0,10) to a DTO through fromAO.
	@Path("/jobresults")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLatestJobResults() {
		
		if (jobResultRepository == null) {
    		final String response = "{\"message\":\"not stating\"}"; 
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		
        final List<JobResultDTO> jobResultDTOList = 
        		Arrays.stream( jobResultRepository.findAll(0,10) )
			 	   .map(jobResult -> JobResultDTO.fromAO(jobResult) )
        		   .collect(Collectors.toList());

		return Response.ok(jobResultDTOList).build();
	}
	
	// Runs one manual daily job off the request thread. run writes its state through localThread,
	// which is this thread while it works, because runnow replaces it only once isWorking is
	// false.
	class LocalThread  extends Thread {
		Map<String, Serializable> parameters;
		String currentUser;
		List<ProcessResult> processResultList = null;
    	String errorMessage;
    	/**
    	 * volatile, so the false written by the worker in finally is seen by request threads in
    	 * runnow and jobcheck.
    	 */
    	volatile boolean isWorking;			
		public LocalThread(String currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			this.isWorking = true;
			this.errorMessage = null;
		}		
		public void run() {
       	  	 try {
      	  		 	final long startTime = System.currentTimeMillis();
       	  		 	
       	  		 	localThread.isWorking = true;
       	  		 	IUMDailyJob.getInstance().injectService(pocketRepository, jobResultRepository, securityService, userAdminService);
       	  		 	IUMDailyJob.getInstance().injectService(permissionService);
       	  		 	
       	  		 	parameters.put("current_user", currentUser );
       	  		 	List<ProcessResult> processResultList =  IUMDailyJob.getInstance().doProcessingJob(parameters);
       	  		 	
      	  		 	// Elapsed time covers injection and doProcessingJob only; the saving below is
      	  		 	// not counted.
      	  		 	final long stopTime = System.currentTimeMillis();
    		        final long elapsedTime =  stopTime - startTime;
      	  		 	
       	  		 	// Results are published before saving. If saving then throws, errorMessage is
       	  		 	// set as well and jobcheck reports the error instead.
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
       				// Cleared whatever the outcome, so jobcheck stops answering "processing" and
       				// runnow accepts a new run.
       				localThread.isWorking = false;
       			}	          
		}		
	}

    // Saves one JobResult per ProcessResult, each stamped with the name under current_user and the
    // same elapsed time of the whole run. An empty list saves nothing. Example: three results
    // after 4200 ms give three records, each carrying 4200.
    private void doSaveProcessResultList(final List<ProcessResult> processResultList, Map<String, Serializable> parameters, long elapsedTime ) {
   		String currentUser = (String) parameters.get("current_user") ;
  	  	for (ProcessResult processResult : processResultList) {
  	  		jobResultRepository.save( JobResultDTO.createJobResult(processResult, currentUser, elapsedTime ) );
  	  	}
    }

	
	// A null remote user, as for an anonymous request, yields false, so every guarded endpoint
	// answers 403.
	private boolean isAdmin() {
		UserProfile user = userManager.getRemoteUser();
		return user != null && userManager.isAdmin(user.getUserKey());
	}

   // Null becomes an empty string, so the config map never holds null values.
   private <T> String convert2String(T t) {
   	return t!=null ? t.toString() : "";
   }
}
