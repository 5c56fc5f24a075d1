/*
 * Provides a service to other components that schedules, unschedules and queries IUMWatcherJob
 * through MonitorJobRunner. It also lists stored results filtered to "LevelJob". It also runs a
 * membership-removal pass: runPreparation hands doLocalRunPreparation to a single-thread executor.
 * The pass reads comma-separated enabled and disabled group lists from DAO. For each enabled group
 * it asks helperService for users inactive longer than a fixed interval and removes their
 * membership. Both methods guard their work with the shared Mutex, and the pass stops after four
 * minutes.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobWatchService.class)
@Component("JobWatchService")
public class JobWatchService {

	private static final Logger LOG = LoggerFactory.getLogger(JobWatchService.class);
	private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@ComponentImport
	private final LocalNotificationService notificationService;
	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final JobResultRepository jobResultRepository;

	@Inject
	public JobWatchService(MonitorJobRunner monitorJobRunner,
						   JobResultRepository jobResultRepository,
						   IUMHelperService helperService,
						   LocalNotificationService notificationService) {
		this.monitorJobRunner = monitorJobRunner;
		this.jobResultRepository = jobResultRepository;
		this.helperService = helperService;
		this.notificationService = notificationService;
	}


	/**
	 * Unschedules, then schedules with createIUMWatcherJobData; any exception is logged and turned
	 * into false rather than thrown.
	 */
	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) LOG.debug("JobWatchService call start");

			monitorJobRunner.doUnSchedule(IUMWatcherJob.class);
			monitorJobRunner.doSchedule(JobDataUtils.createIUMWatcherJobData(),IUMWatcherJob.getInstance());

			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
		}
		return false;
	}

	public boolean stop() {
		try {
			if (LOG.isDebugEnabled()) LOG.debug("JobWatchService doStop");

			monitorJobRunner.doUnSchedule(IUMWatcherJob.class);

			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
		}
		return false;
	}

	public boolean isWorking() {
		return monitorJobRunner.isWorking(IUMWatcherJob.class);
	}

	public JobDetails getJobDetails() {
		return monitorJobRunner.getJobDetails(IUMWatcherJob.class);
	}

	public Date getNextRunDate() {
		return monitorJobRunner.getNextRunDate(IUMWatcherJob.class);
	}

	public void updateLastRunTime(long timestamp) {
		monitorJobRunner.updateLastRunTime(IUMWatcherJob.class, timestamp);
	}

	/**
	 * Passes an extra offset of 0, unlike the controller, which adds the interval plus some
	 * minutes.
	 */
	public Date calculateNextRunTime() {
		return monitorJobRunner.calculateNextRunTime(IUMWatcherJob.class, 0);
	}

	public RunDetails getLastSuccessfulRunForJob() {
		return monitorJobRunner.getLastSuccessfulRunForJob(IUMWatcherJob.class);
	}

	/**
	 * Passes idx and ctx through unchanged together with the "LevelJob" filter, then converts each
	 * record to a DTO.
	 */
	public List<JobResultDTO> findLatest(int idx,int ctx) {
		JobResult[] jobResults = jobResultRepository.findAll(new String[]{"LevelJob"},idx, ctx);

		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults)
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());

		return jobResultDTOList;

	}


	public void runPreparation() {

		boolean locked = false;
		try {

			// Waits at most 100 ms for the shared Mutex; if the lock is not acquired, nothing is
			// submitted and the method returns silently.
			locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);

			if (locked) {

				// Uses a new executor per call. shutdown() still lets the submitted task run, but
				// this method does not wait for it, and the task's Boolean result is discarded.
				ExecutorService executorService = Executors.newSingleThreadExecutor();

				executorService.submit(new Callable<Boolean>() {
					@Override
					public Boolean call() throws Exception {
						return doLocalRunPreparation();
					}
				});
				executorService.shutdown();

				LOG.info("WatchService run #[" + SDF.format(new Date()) + "] ");
			}
		} catch (Exception e) {
			LOG.error("WatchService Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			// Releases the lock here even if the task is still running; the task takes the same
			// Mutex itself, with its own 100 ms wait.
			if (locked) Mutex.MUTEX.unlock();
		}
	}

	/**
	 * Returns TRUE once the loop over groups ends, including an early stop at the time limit.
	 * Returns FALSE if the lock is not acquired, if no enabled groups are configured, or if an
	 * exception escapes.
	 */
	public Boolean doLocalRunPreparation() {
		boolean locked = false;
		try {
			locked = Mutex.MUTEX.tryLock(100, TimeUnit.MILLISECONDS);

			if (locked) {
				if (LOG.isDebugEnabled()) LOG.debug("WatchService Process #[" + SDF.format(new Date()) + "] ");
				long watcherInactivityDuration = JobData.DEFAULT_USER_INACTIVITY_SHORT_INTERVAL;

				// The user and group services are looked up through ComponentLocator on each call
				// rather than injected.
				UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
				GroupManager groupManager = ComponentLocator.getComponent(GroupManager.class);

				String enableGroups = DAO.getIUMGroups();
				String disableGroups = DAO.getIUMGroupsDisabled();

				int removalUserExpected = Constants.EPAM_LICENSE;

				if (LOG.isDebugEnabled())

					LOG.debug("WatchService Process with groups={} interval={} removalUserExpected={} at date={} ", new Object[]{enableGroups, watcherInactivityDuration, removalUserExpected, SDF.format(new Date())});

				// StringUtils.isEmpty treats both null and "" as empty, so in either case no group
				// is processed.
				if (StringUtils.isEmpty(enableGroups)) {
					if (LOG.isInfoEnabled()) LOG.info("WatchService skip empty group #[" + SDF.format(new Date()) + "] ");

					return Boolean.FALSE;
				}

				// Users are judged against now minus the inactivity interval; for example, at
				// 10:00 a one-hour interval gives a reference time of 09:00.
				long refTS = System.currentTimeMillis() - watcherInactivityDuration;
				// Groups pair up by position: enabled "a,b" with disabled "x,y" processes a with x
				// and b with y.
				String[] eGroups = enableGroups.split(",");
				String[] dGroups = disableGroups.split(",");
				// Sets one deadline for all groups, four minutes from this point; starting at
				// 10:00 means no new user is handled after 10:04.
				long timeExpectedToEnd = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(4);
				boolean timeLimitReached = false;

				for (int i = 0; i < eGroups.length; i++) {

					int removed = 0;
					String enableGroup = eGroups[i];
					String disableGroup = dGroups[i];

					// Passes 0 and removalUserExpected as the last two arguments, together with
					// the reference time.
					List<String> inactiveUsers = helperService.getInactiveUsers4EnabledGroups(enableGroup, disableGroup, refTS, 0, removalUserExpected);

					if (LOG.isInfoEnabled())

						LOG.info("WatchService group={} inactiveUsers={} refTS={}/{} ", new Object[]{enableGroup, inactiveUsers.size(), refTS, SDF.format(new Date(refTS))});

					try {
						// The group is fetched once for all of its users; an EntityException skips
						// to the next enabled group.
						Group group = groupManager.getGroup(enableGroup);

						for (String userName : inactiveUsers) {
							try {
								// Pauses 10 ms per user, so 1000 users take at least 10 s; an
								// interruption is logged and the loop goes on.
								TimeUnit.MILLISECONDS.sleep(10);
							} catch (InterruptedException e) {
								LOG.error("InterruptedException: " + e.getMessage(), e);
							}
							try {
								if (LOG.isDebugEnabled()) LOG.debug("IUMWatcherJob process user={}", userName);

								// A failure for one user is logged and skipped; removed counts
								// only successful removals.
								helperService.doRemoveMembership2Group(group, userAccessor.getUserByName(userName));
								removed++;
							} catch (Exception e) {
								LOG.error("EntityException: " + e.getMessage(), e);
							}

							// Checked after each user, so processing stops at most one user past
							// the deadline; the flag also ends the outer loop over groups.
							if (System.currentTimeMillis() > timeExpectedToEnd) {
								LOG.debug("IUMWatcherJob Processed exceed time ={} ", new Object[]{timeExpectedToEnd});
								timeLimitReached = true;
								break;
							}
						}

						if (LOG.isDebugEnabled())

							LOG.debug("IUMWatcherJob Processed groups={} removed={} interval={} at [ {} ] ", new Object[]{enableGroups, removed, watcherInactivityDuration, SDF.format(new Date())});

					} catch (EntityException e) {
						LOG.error("EntityException " + e.getMessage(), e);
					}
					if (timeLimitReached) break;
				}
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			LOG.error("IUMWatcherJob Process #[" + SDF.format(new Date()) + "] " + e.getMessage(), e);
			e.printStackTrace();
		} finally {
			if (locked) Mutex.MUTEX.unlock();
		}
		return Boolean.FALSE;
	}

}
