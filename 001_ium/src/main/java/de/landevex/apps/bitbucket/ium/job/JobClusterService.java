/*
 * Binds the shared start/stop logic to the cluster job, whose interval, start hour and group
 * parameters are read from the stored settings at each start. It adds two read paths: the runner's
 * next run date for that job class, and a page of stored job results of any process, mapped to
 * DTOs.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMClusterJob (settings from JobDataUtils.createIUMJobData).
 */
@ExportAsService({JobClusterService.class})
@Component("JobClusterService")
public class JobClusterService extends ScheduledJobService {
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobClusterService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        super(monitorJobRunner, IUMClusterJob.class, JobDataUtils::createIUMJobData, IUMClusterJob::getInstance);
        this.jobResultRepository = jobResultRepository;
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMClusterJob.class);
    }

    // idx is how many of the newest rows are skipped and ctx is the page size. The repository
    // returns the rows newest ID first, and they are mapped one by one, so that order is kept.
    // Example: findLatest(0, 10) gives the ten newest results, and findLatest(10, 10) gives the
    // next ten.
    public List<JobResultDTO> findLatest(int idx, int ctx) {
        return Arrays.stream(jobResultRepository.findAll(idx, ctx))
                .map(JobResultDTO::fromAO)
                .collect(Collectors.toList());
    }
}
