/*
 * Exports start, stop and status operations for the scheduled IUMDailyEventJob as a plugin
 * service, delegating each one to MonitorJobRunner with the job class as the key. Starting always
 * removes the existing schedule before registering a new one from JobDataUtils job data, so
 * calling start twice still goes through one unschedule/schedule pair. Failures in start and stop
 * are logged and reported as false instead of being thrown. findLatest reads stored job results
 * restricted to the "DailyEventJob" name and converts them to DTOs.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.mywork.service.LocalNotificationService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobDailyEventService.class)
@Component("JobDailyEventService")
public class JobDailyEventService {
	
	private Logger LOG = LoggerFactory.getLogger(JobDailyEventService.class);

	@ComponentImport
	private final LocalNotificationService notificationService;
	private final MonitorJobRunner monitorJobRunner;
	private final IUMHelperService helperService;
	private final JobResultRepository jobResultRepository;

	@Inject
	public JobDailyEventService(LocalNotificationService notificationService, MonitorJobRunner monitorJobRunner,
			IUMHelperService helperService, JobResultRepository jobResultRepository)  {
		this.notificationService = notificationService;
		this.monitorJobRunner = monitorJobRunner;
		this.helperService = helperService;
		this.jobResultRepository = jobResultRepository;
	}

	/**
	 * Unschedules first, then schedules with fresh data from createIUMDailyEventJobData, so a
	 * running schedule is replaced rather than left in place. An exception from either step is
	 * logged and returns false, so the caller must check the result; if unscheduling succeeds and
	 * scheduling fails, the job stays unscheduled.
	 */
	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobDailyEventService call start");
			}
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			monitorJobRunner.doSchedule(JobDataUtils.createIUMDailyEventJobData(), IUMDailyEventJob.getInstance());
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
			return false;
		}
	}

	/**
	 * Returns true once the unschedule call completes without throwing; any exception becomes
	 * false after logging.
	 */
	public boolean stop() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobDailyEventService doStop");
			}
			monitorJobRunner.doUnSchedule(IUMDailyEventJob.class);
			return true;
		} catch (Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception" + msg, e);
			return false;
		}
	}

	/**
	 * These four status methods pass IUMDailyEventJob.class to the runner and return its answer
	 * unchanged, including any null it returns.
	 */
	public boolean isWorking() {
		return monitorJobRunner.isWorking(IUMDailyEventJob.class);
	}

	public JobDetails getJobDetails() {
		return monitorJobRunner.getJobDetails(IUMDailyEventJob.class);
	}

	public Date getNextRunDate() {
		return monitorJobRunner.getNextRunDate(IUMDailyEventJob.class);
	}

	public RunDetails getLastSuccessfulRunForJob() {
		return monitorJobRunner.getLastSuccessfulRunForJob(IUMDailyEventJob.class);
	}
	
	/**
	 * idx and ctx go straight to the repository along with the one-element name filter; each
	 * JobResult becomes a DTO via fromAO in the repository's order, and an empty array gives an
	 * empty list.
	 */
	public List<JobResultDTO> findLatest(int idx, int ctx) {
		JobResult[] jobResults = jobResultRepository.findAll(new String[] {"DailyEventJob"} , idx, ctx);
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults).map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return jobResultDTOList;
	}

}
