/*
 * Starts, restarts and stops the scheduled IUMSyncJob through MonitorJobRunner, reports its
 * scheduler state, and reads stored sync results from JobResultRepository, all as a service
 * exported for other plugin code. Each scheduling method removes the old schedule before adding a
 * new one, and it reports failure with false rather than by throwing.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.scheduler.status.JobDetails;
import com.atlassian.scheduler.status.RunDetails;

import de.landevex.apps.confluence.ium.model.JobResult;
import de.landevex.apps.confluence.ium.model.JobResultDTO;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(JobSyncService.class)
@Component("JobSyncService")
public class JobSyncService {
	private static final Logger LOG = LoggerFactory.getLogger(JobSyncService.class);
	
	private final MonitorJobRunner monitorJobRunner;
	private final JobResultRepository jobResultRepository;
	
	@Inject
    public JobSyncService(final MonitorJobRunner monitorJobRunner, final JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

	
	public boolean start() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService call start");
			}
			
			// Unscheduling first means repeated calls replace the schedule instead of adding a
			// second job for the same runner key.
			this.monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			this.monitorJobRunner.doSchedule(JobDataUtils.createIUMSyncJobData(), IUMSyncJob.getInstance());
		  
		
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	public boolean restart() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService call restart");
			}
			
			this.monitorJobRunner.doUnSchedule(IUMSyncJob.class);
			
			JobData jobData = JobDataUtils.createIUMSyncJobData();
			// The same sync job data as start, plus a "restart" flag that the job receives in its
			// parameters.
			jobData.getParameters().put("restart", Boolean.TRUE);
			
			this.monitorJobRunner.doSchedule(jobData, IUMSyncJob.getInstance());
		  
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	
	public boolean stop() {
		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("JobSyncService doStop");
			}
			
			// Only removes the schedule; the job's services and any stored results stay in place.
			this.monitorJobRunner.doUnSchedule(IUMSyncJob.class);
		  
			return true;
		} catch(Exception e) {
			String msg = e.getMessage();
			LOG.error("Exception"+msg, e);
			return false;
		}
	}
	
	
	public boolean isWorking() {
		return this.monitorJobRunner.isWorking(IUMSyncJob.class);
	}
	
	public JobDetails getJobDetails() {
		return this.monitorJobRunner.getJobDetails(IUMSyncJob.class);
	}
	
	public Date getNextRunDate() {
		return this.monitorJobRunner.getNextRunDate(IUMSyncJob.class);
	}
	
	public RunDetails getLastSuccessfulRunForJob() {
		return this.monitorJobRunner.getLastSuccessfulRunForJob(IUMSyncJob.class);
	}
	
	public List<JobResultDTO> findLatest(int idx, int ctx) {
		
		// Restricted to results recorded under the "SyncJob" process name; idx and ctx are passed
		// to the repository unchanged.
		JobResult[] jobResults = jobResultRepository.findAll(new String[]{"SyncJob"}, idx, ctx);
		List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults)
				.map(jobResult -> JobResultDTO.fromAO(jobResult))
				.collect(Collectors.toList());
		return jobResultDTOList;
	}
}
