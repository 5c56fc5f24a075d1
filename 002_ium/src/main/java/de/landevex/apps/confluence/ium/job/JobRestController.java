/*
 * Exposes REST endpoints under /job for the cluster job IUMClusterJob. Its settings are read from
 * and written to the DAO static methods, and the job is scheduled or unscheduled through
 * MonitorJobRunner. A manual run is started by runnow on a background LocalThread held in the
 * static localThread field. jobcheck is polled until the thread's isWorking flag drops and then
 * returns its results or error. Each ProcessResult is saved as a JobResult attributed to the
 * requesting user.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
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
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * JAX-RS resource rooted at /job; accepts HTML or JSON bodies and answers JSON.
 */
@Path("/job")
@Consumes({ MediaType.TEXT_HTML, MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
@Component
public class JobRestController {

	private static final Logger LOG = LoggerFactory.getLogger(JobRestController.class);

	// Consulted only by the POST config endpoint, together with the admin check.
	@ComponentImport
	private final XsrfTokenValidator xsrfTokenValidator;
	@ComponentImport
	private final UserManager userManager;

	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final IUMHelperCacheService iumHelperCacheService;
	private final JobResultRepository jobResultRepository;
	private final HelperTrialProcessing helperTrialProcessing;

	@Inject
	public JobRestController(
			XsrfTokenValidator xsrfTokenValidator,
			MonitorJobRunner monitorJobRunner,
			IUMHelperService helperService,
			IUMHelperCacheService iumHelperCacheService,
			JobResultRepository jobResultRepository,
			HelperTrialProcessing helperTrialProcessing,
			UserManager userManager ) {
		this.xsrfTokenValidator = xsrfTokenValidator;
		this.userManager = userManager;
		this.monitorJobRunner = monitorJobRunner;
		this.helperService = helperService;
		this.iumHelperCacheService = iumHelperCacheService;
		this.jobResultRepository = jobResultRepository;
		this.helperTrialProcessing = helperTrialProcessing;
	}

	@Path("/config")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentConfig() {
		Map<String, String > map= new HashMap<String, String>();

		// All five settings come from the DAO as strings and are returned next to the scheduler
		// state.
		map.put("repeat_interval", DAO.getRepeatInterval());
		map.put("starting_from", DAO.getStartingFrom());
		map.put("removalCronExpression", DAO.getRemovalCronExpression());
		map.put("enable_groups", DAO.getIUMGroups());
		map.put("disable_groups", DAO.getIUMGroupsDisabled());

		map.put("working", String.valueOf(monitorJobRunner.isWorking(IUMClusterJob.class)));
		if(monitorJobRunner.getJobDetails(IUMClusterJob.class) != null) {
			map.put("jobDetails", monitorJobRunner.getJobDetails(IUMClusterJob.class).toString());
		}
		List<JobDetails> details = monitorJobRunner.getJobsByJobRunnerKey(IUMClusterJob.class);
		if (details != null) {
			for (int i=0;i<details.size();i++) {
				map.put("jobDetails"+i, details.get(i).toString());
			}
		}
		// Run timestamps appear only while the job is working; any that are missing are shown as
		// "N/A".
		if(monitorJobRunner.isWorking(IUMClusterJob.class)) {
			map.put("lastRunForJob",
					monitorJobRunner.getLastRunForJob(IUMClusterJob.class) != null
						? monitorJobRunner.getLastRunForJob(IUMClusterJob.class).toString() : "N/A");
			map.put("lastSuccessfulRunForJob",
					monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class) != null
					? monitorJobRunner.getLastSuccessfulRunForJob(IUMClusterJob.class).toString() : "N/A");
			map.put("nextRunDate",
					monitorJobRunner.getNextRunDate(IUMClusterJob.class) != null
					?  monitorJobRunner.getNextRunDate(IUMClusterJob.class).toString() : "N/A");
		}

		return Response.ok(map).build();
	}

	@Path("/config")
	@POST
    @Produces(MediaType.APPLICATION_JSON)
	public Response setCurrentConfig(@QueryParam("repeat_interval") String repeatinterval,
									 @QueryParam("starting_from") String starting_from,
									 @Context HttpServletRequest httpServletRequest,
									 @Context HttpServletResponse httpServletResponse) {
		// Because of short-circuiting, the XSRF token is checked only after the admin check
		// passes; failing either check gives 403 before anything is written.
		if (!ServletHelper.isAdmin(userManager) || !ServletHelper.doCheckXsrfToken(xsrfTokenValidator, httpServletRequest, httpServletResponse)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// Both values are written before getCurrentConfig runs, so the response already reflects
		// them.
		DAO.updateRepeatInterval(repeatinterval);
		DAO.updateStartingFrom(starting_from);

		return getCurrentConfig();
	}

	@Path("/start")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response startDebugJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		try {
			// Any old schedule is removed before the fake job data is scheduled; a
			// SchedulerServiceException gives 400 with its message.
			monitorJobRunner.doUnSchedule(IUMClusterJob.class);
			String jobKey = monitorJobRunner.doSchedule(
					JobDataUtils.createFakeIUMJobData(),
					IUMClusterJob.getInstance());
			if (LOG.isDebugEnabled()) {
				LOG.debug("jobKey= " + jobKey);
			}
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	@Path("/stop")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response stopDebugJob() {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		try {
			monitorJobRunner.doUnSchedule(IUMClusterJob.class);
			return Response.ok("success").build();
		} catch (SchedulerServiceException e) {
			return Response.status(Status.BAD_REQUEST).entity(e.getMessage()).build();
		}
	}

	// Shared by all requests, it holds the latest manual run and is read by jobcheck; it is null
	// until the first runnow.
	private static LocalThread localThread = null;

	@Path("/runnow")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response runNowsJob(
			@Context HttpServletRequest httpServletRequest,
			@Context HttpServletResponse httpServletResponse,
        @HeaderParam("X-Requested-With") String requestedWith) {
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// The class-level lock keeps concurrent runnow calls from each finding no running thread
		// and starting two runs.
		synchronized (JobRestController.class) {
		if (localThread != null && localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

	    // Only accept requests that carry X-Requested-With: XMLHttpRequest; a cross-origin
        // page cannot set this header without CORS being enabled.
	    if (!"XMLHttpRequest".equals(requestedWith)) {
	      LOG.warn("XSRF token missing but X-Requested-With present - rejecting");
	        return Response.status(403)
	        		.entity("{\"error\":\"Please authenticate first\"}")
	        		.type(MediaType.APPLICATION_JSON)
	        		.build();
        }

		try {
			// The stored value is treated as minutes and converted to milliseconds; "30" gives 30
			// × 60 × 1000 = 1800000. A non-numeric value throws, and the catch turns that into a
			// 500.
			long duration = Long.parseLong(DAO.getRemovalInactivityDuration()) * 60L * 1000L;
			Map<String, Serializable> parameters = new HashMap<String, Serializable>();
			parameters.put("inactivity_interval", duration);
			ConfluenceUser currentUser = AuthenticatedUserThreadLocal.get();
			// The user's name goes into the parameters, falling back to IUMPlugin;
			// doSaveProcessResultList reads this string, not the ConfluenceUser.
			parameters.put("current_user", currentUser!=null? currentUser.getName():"IUMPlugin");

			// set up all the needed services
			IUMClusterJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);

			// isWorking is set before start(), so a jobcheck arriving in between reports
			// processing.
			localThread = new LocalThread(currentUser, parameters);
			localThread.isWorking = true;
			localThread.start();

			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		} catch (Exception e) {
			String response = "{\"message\":\"" + e.getMessage() + "\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
		}
	}

	@Path("/jobcheck")
	@GET
    @Produces(MediaType.APPLICATION_JSON)
	public Response runNowsCheckJob() {
		// Reports not stating until runnow has created a thread.
		if (localThread == null) {
			String response = "{\"message\":\"not stating\"}";
			return Response.ok(response).build();
		}
		if (localThread.isWorking) {
			String response = "{\"message\":\"processing\"}";
			return Response.ok(response).build();
		}

		try {
			// A message set by the thread's catch block means the run failed, so the answer is
			// 500.
			if (localThread.errorMessage != null) {
				String response = "{\"message\":\""+ localThread.errorMessage + "\"}";
				return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
			}
			return Response.ok(localThread.processResultList).build();
		} catch (Exception e) {
			String response = "{\"message\":\""+ e.getMessage() + "\"}";
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(response).build();
		}
	}

	// An inner class, so run() can use the controller's services and doSaveProcessResultList; its
	// fields are read by jobcheck from request threads.
	class LocalThread extends Thread {
		Map<String, Serializable> parameters;
		ConfluenceUser currentUser;
		List<ProcessResult> processResultList = null;
		long elapsedTime;
		String errorMessage;
		boolean isWorking;

		public LocalThread( ConfluenceUser currentUser, Map<String, Serializable> parameters) {
			this.parameters = parameters;
			this.currentUser = currentUser;
			this.isWorking = false;
			this.errorMessage = null;
		}

		@Override
		public void run() {
			try {
				long startTime = System.currentTimeMillis();
				// The flag is set through the static field that jobcheck reads.
				localThread.isWorking = true;

				// set up all the needed services
				IUMClusterJob.getInstance().injectService(helperTrialProcessing, helperService, iumHelperCacheService, jobResultRepository);
				List<ProcessResult> processResultList = IUMClusterJob
						.getInstance()
						.doProcessingJob(parameters);
				long stopTime = System.currentTimeMillis();
				// The elapsed time covers injection and processing only; it is kept on the thread
				// and written into every saved result.
				elapsedTime = stopTime - startTime;

				localThread.processResultList = processResultList;

				// Results are published for jobcheck first, then saved one JobResult per
				// ProcessResult.
				doSaveProcessResultList(processResultList, parameters,  elapsedTime);
			} catch (Exception e) {
				// On failure, only the message is kept for jobcheck; nothing is saved, and the
				// finally block still clears isWorking.
				LOG.error("Exception: " + e.getMessage(), e);
				try {
					localThread.errorMessage = e.getMessage();
				} catch (Exception ex) {
					LOG.error("Exception: " + ex.getMessage(), ex);
					throw new RuntimeException(ex);
				}
			} finally {			localThread.isWorking = false;

			}
		}
	}

	// Each result is saved with the current_user string from the parameters and the same elapsed
	// time.
	public void doSaveProcessResultList(List<ProcessResult> processResultList,
			Map<String, Serializable> parameters,
			long elapsedTime) {
		String currentUser = (String) parameters.get("current_user");
		for (ProcessResult processResult : processResultList) {
			jobResultRepository
					.save(JobResultDTO
						.createJobResult(processResult, currentUser, elapsedTime));

		}

	}

}
