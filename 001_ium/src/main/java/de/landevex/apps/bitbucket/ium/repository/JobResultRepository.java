/*
 * Writes one JobResultDTO as a new JOB_RESULT row inside an ActiveObjects transaction. It reads
 * rows back a page at a time, highest ID first, which JobClusterService.findLatest maps to DTOs.
 */
package de.landevex.apps.bitbucket.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.model.JobResult;
import de.landevex.apps.bitbucket.ium.model.JobResultDTO;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import net.java.ao.Query;

import org.springframework.stereotype.Component;

/**
 * ActiveObjects access to the JOB_RESULT rows; lists return the newest ID first.
 */
@ExportAsService({JobResultRepository.class})
@Component("JobResultRepository")
public class JobResultRepository {

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public JobResultRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    public JobResult save(JobResultDTO jobResultDTO) {
        // The values are keyed by JobResult's column constants, so create receives all eight
        // fields at once. The DTO's short group fields are not stored.
        final Map<String, Object> values = new HashMap<>();
        values.put(JobResult.PROCESS, jobResultDTO.getProcess());
        values.put(JobResult.USER_NAME, jobResultDTO.getUserName());
        values.put(JobResult.USER_COPIED, jobResultDTO.getUserCopied());
        values.put(JobResult.USER_REMOVED, jobResultDTO.getUserRemoved());
        values.put(JobResult.SOURCE_GROUPS, jobResultDTO.getSourceGroups());
        values.put(JobResult.TARGET_GROUP, jobResultDTO.getTargetGroup());
        values.put(JobResult.START_TIME, jobResultDTO.getStartTime());
        values.put(JobResult.END_TIME, jobResultDTO.getEndTime());
        // Returns the created entity.
        return ao.executeInTransaction(() -> ao.create(JobResult.class, values));
    }

    /** idx rows skipped, at most ctx rows. */
    public JobResult[] findAll(int idx, int ctx) {
        // Ordering by ID descending with offset and limit gives pages. Example: findAll(10, 10)
        // skips the ten highest IDs and returns the next ten.
        return ao.find(JobResult.class, Query.select().order("ID DESC").offset(idx).limit(ctx));
    }
}
