/*
 * A singleton job that reads its scheduling parameters, replaces non-positive values with
 * defaults, logs them and returns an empty result list. The services handed to either
 * injectService overload are stored on the shared instance, but doProcessingJob never reads them.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;

import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMFakeJob implements IJob {
    private Logger LOG = LoggerFactory.getLogger(IUMFakeJob.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private PermissionService permissionService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private SecurityService securityService;
    private UserAdminService userAdminService;

    private static IUMFakeJob instance;

    private IUMFakeJob() {
    }
    /**
     * Creates the shared instance lazily on the first call. Both injectService overloads assign
     * through the static instance field rather than this, so getInstance must run before either of
     * them.
     */
    public static IUMFakeJob getInstance() {
        if (instance == null) {
            instance = new IUMFakeJob();
        }
        return instance;
    }

    @Override
    public void injectService(PocketRepository pocketRepository,
                              JobResultRepository jobResultRepository,
                              SecurityService securityService,
                              UserAdminService userAdminService) {
        instance.pocketRepository = pocketRepository;
        instance.jobResultRepository = jobResultRepository;
        instance.securityService = securityService;
        instance.userAdminService = userAdminService;
    }
    @Override
    public void injectService(PermissionService permissionService) {
        instance.permissionService = permissionService;
    }

    int syncUsers = 0;

    @Override
    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters) {
        List<ProcessResult> processResultList = new ArrayList<>();
        String enableGroups = (String) parameters.get("enable_groups");
        String disableGroups = (String) parameters.get("disable_groups");
        long inactivityInterval = (Long) parameters.get("inactivity_interval");
        if (inactivityInterval <= 0) {
            inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;
        }

        long repeatInterval = (Long) parameters.get("repeat_interval");
        if (repeatInterval <= 0) {
            repeatInterval = 60;
        }
        int startingFrom = (Integer) parameters.get("starting_from");
        if (startingFrom <= 0) {
            startingFrom = 1;
        }

        // The guard skips formatting the current date when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("IUMFakeJob Process with groups={} interval={} at [ {} ] "
                    ,enableGroups
                    ,inactivityInterval
                    ,SDF.format(new Date()));
        }

        LOG.info("IUMFakeJob Process with groups={}/{} interval={} [{} / {}] at [ {} ] "
                ,disableGroups
                ,enableGroups
                ,inactivityInterval
                ,repeatInterval
                ,startingFrom
                ,SDF.format(new Date()));

        // Nothing is ever added, so callers always receive an empty list.
        return processResultList;
    }
}
