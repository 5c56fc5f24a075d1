/*
 * Lazily created singleton that gets its services through injectService. Each run walks the access
 * map once per user name. For every removal intent, it takes the user out of each group listed as
 * that intent's enable groups, deletes the map entry and adds one ProcessResult. Exceptions during
 * removal are logged and swallowed, so the entry is still deleted and still reported. Both
 * injectService overloads must be called before the first run.
 */
package de.landevex.apps.confluence.ium.job;

import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.job.access.IUMBaseAccess;
import de.landevex.apps.confluence.ium.job.access.IntentRemoveAccess;
import de.landevex.apps.confluence.ium.repository.JobResultRepository;
import de.landevex.apps.confluence.ium.repository.PocketRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies pending group-removal intents from the LandevexAccessMap. Entries of any other access type
 * stay in the map untouched.
 */
public class IUMAccessJob implements IJob
{
    private Logger LOG = LoggerFactory.getLogger(IUMAccessJob.class);
    private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static IUMAccessJob instance;

    private IUMHelperService helperService;
    private IUMHelperCacheService iumHelperCacheService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private LandevexAccessMap landevexAccessMap;
    private HelperTrialProcessing helperTrialProcessing;

    /**
     * Private so that instances come only from getInstance.
     */
    private IUMAccessJob()
    {

    }

    public static IUMAccessJob getInstance()
    {
        if (instance == null) {
            instance = new IUMAccessJob();
        }

        return instance;
    }


    public void injectService(HelperTrialProcessing helperTrialProcessing, IUMHelperService helperService, IUMHelperCacheService iumHelperCacheService, JobResultRepository jobResultRepository)
    {
        // helperService performs the group removals during doProcessingJob.
        this.helperService = helperService;
        this.iumHelperCacheService = iumHelperCacheService;
        this.jobResultRepository = jobResultRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    public void injectService(LandevexAccessMap landevexAccessMap)
    {
        // doProcessingJob reads this map without a null check, so this must be set before the
        // first run.
        this.landevexAccessMap = landevexAccessMap;
    }

    public List<ProcessResult> doProcessingJob(Map<String, Serializable> parameters)
    {
        // Start time used only for the elapsed-seconds debug message at the end.
        long timestamp = System.currentTimeMillis();
        if (LOG.isDebugEnabled()) LOG.debug("IUMAccessJob start process #[" + SDF.format(new Date()) + "] ");
        List<ProcessResult> processResultList = new ArrayList();

        for (String username : landevexAccessMap.getKeys()) {
            IUMBaseAccess baseAccess = landevexAccessMap.getValue(username);
            if (LOG.isDebugEnabled()) LOG.debug("IUMAccessJob user = {} from groups = {}  [ {} ] -> {} [ {} ] at [ {} ] ", username, baseAccess.getEnableGroups(), String.join(",", baseAccess.getEnableGroups()), baseAccess.getDisableGroups(), String.join(",", baseAccess.getDisableGroups()), SDF.format(new Date()));

            // only removal intents are processed here; they are dropped from the map once handled
            if (baseAccess instanceof IntentRemoveAccess) {
                removeUserFromGroup(username, baseAccess.getArrayEnableGroups());
                landevexAccessMap.remove(username);

                // The result carries the group lists exactly as the access object reports them.
                ProcessResult processResult = new ProcessResult("AccessJob", baseAccess.getEnableGroups(), baseAccess.getDisableGroups());
                processResultList.add(processResult);
            }
        }

        // Integer division truncates, so a 1999 ms run logs as 1 second.
        if (LOG.isDebugEnabled()) LOG.debug("IUMAccessJob end process #[" + SDF.format(new Date()) + "]  time spent (sec) = " + String.valueOf((System.currentTimeMillis() - timestamp) / 1000));
        return processResultList;
    }

    /**
     * Works through the groups in order; the first exception ends the loop, so groups after the
     * failing one keep the user and false is returned.
     */
    private boolean removeUserFromGroup(String username, String[] groups)
    {
        try {

            for (String group : groups) {
                helperService.removeUserFromGroup(username, group);
                if (LOG.isDebugEnabled()) LOG.info("removeUserFromGroup Intent to removeMembership : user {} from group {} ", username, group);

            }
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);
            return false;
        }

        return true;
    }


    /**
     * Mirrors removeUserFromGroup: adds membership group by group and returns false at the first
     * exception, leaving the later groups unchanged.
     */
    private boolean addUserToGroup(String usename, String[] groups)
    {
        try {
            for (String group : groups) {
                helperService.addUserToGroup(usename, group);
                if (LOG.isDebugEnabled()) LOG.info("addUserToGroup: Intent to addMembership : user {} from group {} ", usename, group);
            }
        } catch (Exception e) {
            LOG.error("Exception " + e.getMessage(), e);

            return false;
        }
        return true;
    }

}
