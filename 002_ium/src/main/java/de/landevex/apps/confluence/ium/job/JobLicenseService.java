/*
 * Wraps MonitorJobRunner for the license job so other plugin code can start, stop and inspect the
 * schedule of IUMLicenseJob, and pages stored job results out of JobResultRepository as DTOs.
 * start and stop report success as a boolean and log any exception instead of throwing it. Each
 * query method uses IUMLicenseJob as the runner key, so all of them describe the same single job.
 */
package de.landevex.apps.confluence.ium.job;

import com.atlassian.confluence.license.LicenseService;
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

/**
 * JobLicenseService
 *
 * <p>
 * JobLicenseService with enabling/disabling and discovering the service at run-time
 * <p>
 *
 */
@ExportAsService(JobLicenseService.class)
@Component("JobLicenseService")
public class JobLicenseService {
    private static final Logger LOG = LoggerFactory.getLogger(JobLicenseService.class);

    @ComponentImport
    private final LicenseService licenseService;
    private final MonitorJobRunner monitorJobRunner;
    private final IUMHelperService helperService;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobLicenseService(
            final MonitorJobRunner monitorJobRunner,
            final JobResultRepository jobResultRepository,
            final IUMHelperService helperService,
            final LicenseService licenseService) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
        this.helperService = helperService;
        this.licenseService = licenseService;
    }

    /**
     * Replaces the license job's schedule by unscheduling IUMLicenseJob and then scheduling the
     * singleton with JobDataUtils.createIUMLicenseJobData. It returns false and logs if either
     * step throws; if scheduling fails after the unschedule, the job stays unscheduled.
     */
    public boolean start() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobLicenseService call start");
            }
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);


            monitorJobRunner.doSchedule(JobDataUtils.createIUMLicenseJobData(), IUMLicenseJob.getInstance());
            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            LOG.error("Exception" + msg, e);
            return false;
        }
    }

    /**
     * Unschedules IUMLicenseJob and returns true, or logs the exception and returns false.
     */
    public boolean stop() {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("JobLicenseService doStop");
            }
            monitorJobRunner.doUnSchedule(IUMLicenseJob.class);
            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            LOG.error("Exception" + msg, e);
            return false;
        }
    }

    /**
     * This getter and those below pass straight through to MonitorJobRunner for IUMLicenseJob,
     * without caching.
     */
    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMLicenseJob.class);
    }

    public JobDetails getJobDetails() {
        return monitorJobRunner.getJobDetails(IUMLicenseJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMLicenseJob.class);
    }

    public RunDetails getLastSuccessfulRunForJob() {
        return  monitorJobRunner.getLastSuccessfulRunForJob(IUMLicenseJob.class);
    }

    /**
     * Passes idx and ctx unchanged to JobResultRepository.findAll and maps each returned entity to
     * a JobResultDTO, keeping the repository's order.
     */
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        JobResult[] jobResults = jobResultRepository.findAll(idx, ctx);

        List<JobResultDTO> jobResultDTOList = Arrays.stream(jobResults)
                .map(jobResult -> JobResultDTO.fromAO(jobResult))
                .collect(Collectors.toList());

        return jobResultDTOList;
    }
}
