package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import de.landevex.apps.bitbucket.ium.model.JobResultDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Starts and stops the scheduled IUMClusterJob (settings from JobDataUtils.createIUMJobData).
 */
@ExportAsService({JobClusterService.class})
@Component("JobClusterService")
public class JobClusterService {
    private static final Logger LOG = LoggerFactory.getLogger(JobClusterService.class);

    private final MonitorJobRunner monitorJobRunner;
    private final JobResultRepository jobResultRepository;

    @Inject
    public JobClusterService(MonitorJobRunner monitorJobRunner, JobResultRepository jobResultRepository) {
        this.monitorJobRunner = monitorJobRunner;
        this.jobResultRepository = jobResultRepository;
    }

    public boolean start() {
        try {
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            monitorJobRunner.doSchedule(JobDataUtils.createIUMJobData(), IUMClusterJob.getInstance());
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean stop() {
        try {
            monitorJobRunner.doUnSchedule(IUMClusterJob.class);
            return true;
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }
    }

    public boolean isWorking() {
        return monitorJobRunner.isWorking(IUMClusterJob.class);
    }

    public Date getNextRunDate() {
        return monitorJobRunner.getNextRunDate(IUMClusterJob.class);
    }

    public List<JobResultDTO> findLatest(int idx, int ctx) {
        return Arrays.stream(jobResultRepository.findAll(idx, ctx))
                .map(JobResultDTO::fromAO)
                .collect(Collectors.toList());
    }
}
