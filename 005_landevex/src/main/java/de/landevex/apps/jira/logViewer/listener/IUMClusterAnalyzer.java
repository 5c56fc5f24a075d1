/*
 * Runs log analysis on every Jira cluster node and merges the per-node results into one CSV.
 * analyseLogs clears the shared state, broadcasts the file list on the cluster channel and also
 * analyses the files locally on a worker pool. Each receiving node reads the list from the DAO,
 * analyses it, writes its own CSV and replies. Every finished node appends its CSV path to
 * SYNC_FILES under a cluster lock. createResultFiles concatenates the CSVs once the path count
 * equals the live node count. The DAO values and the shared directory are the state all nodes
 * share, and the listener exists only between afterPropertiesSet and destroy.
 */
package de.landevex.apps.jira.logViewer.listener;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.cluster.ClusterManager;
import com.atlassian.jira.cluster.ClusterMessageConsumer;
import com.atlassian.jira.cluster.ClusterMessagingService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import de.landevex.apps.jira.logViewer.config.DAO;
import de.landevex.apps.jira.logViewer.log.LogStats;
import de.landevex.apps.jira.logViewer.log.ProcessingResults;
import de.landevex.apps.jira.logViewer.servlet.LogsAnalyser;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@ExportAsService(IUMClusterAnalyzer.class)
@Named("IUMClusterAnalyzer")
public class IUMClusterAnalyzer implements InitializingBean, DisposableBean {

    private static final Logger LOG = LoggerFactory.getLogger(IUMClusterAnalyzer.class);

    /**
     * Each node both sends on and listens to this one channel, so every message type is told apart
     * only by its prefix.
     */
    private static final String ANALYZE_CHANNEL = "analyze-channel3";
    /**
     * FILE: starts an analysis, RESPONSE: carries a finished node's CSV path, and ERROR: carries
     * an optional failure text.
     */
    public static final String FILE_PREFIX = "FILE:";
    public static final String ANALYZE_RESPONSE = "RESPONSE:";
    public static final String ANALYZE_ERROR = "ERROR:";

    /**
     * DAO keys shared by all nodes: SYNC_KEY holds the current request id, SYNC_VALUE the
     * FILE:-prefixed file list, SYNC_FILES the comma list of per-node CSV paths and
     * SYNC_COMBINE_FILES the merged CSV path. SYNC_RESULT is the CSV file name.
     */
    public static final String SYNC_KEY = "CACHE_KEY";
    public static final String SYNC_VALUE = "CACHE_VALUE";
    public static final String SYNC_FILES = "SYNC_FILES";
    public static final String SYNC_COMBINE_FILES = "SYNC_COMBINE_FILES";
    public static final String SYNC_RESULT = "results.csv";

    @ComponentImport
    private final ClusterMessagingService clusterMessagingService;

    @ComponentImport
    private final ClusterManager clusterManager;

    @ComponentImport
    private final JiraHome jiraHome;
    @ComponentImport
    private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
    @ComponentImport
    private final ClusterLockService clusterLockService;

    /**
     * One consumer instance, so the reference that afterPropertiesSet registers is the same one
     * destroy unregisters.
     */
    private final MessageConsumer messageConsumer;
    private final LogsAnalyser logsAnalyser;
    private final ExecutorService executorService;
    private final DAO dao;

    private File sharedCachesDirectory;
    private String nodeName = "";

    @Inject
    public IUMClusterAnalyzer(ClusterMessagingService clusterMessagingService, ClusterManager clusterManager,
                              JiraHome jiraHome,
                              ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
                              LogsAnalyser logsAnalyser, DAO dao, ClusterLockService clusterLockService) {
        this.clusterMessagingService = clusterMessagingService;
        this.clusterLockService = clusterLockService;
        this.clusterManager = clusterManager;
        this.jiraHome = jiraHome;
        this.dao = dao;
        this.threadLocalDelegateExecutorFactory = threadLocalDelegateExecutorFactory;
        // Four worker threads, wrapped so each submitted task runs with the thread-local context
        // of the thread that submitted it.
        ExecutorService raw = Executors.newFixedThreadPool(4);
        this.executorService = threadLocalDelegateExecutorFactory.createExecutorService(raw);

        this.logsAnalyser = logsAnalyser;
        this.messageConsumer = new MessageConsumer();

        try {
            // Clustered nodes write to the shared caches directory so every node can read the
            // others' CSVs; a single node uses the export directory instead.
            if (this.clusterManager.isClustered()) {
                this.sharedCachesDirectory = new File(jiraHome.getSharedCachesDirectory(), "logViewer");
                if (!this.sharedCachesDirectory.exists()) {
                    this.sharedCachesDirectory.mkdirs();
                }
                // The node id prefixes this node's CSV name; without a cluster nodeName stays
                // empty, giving _results.csv.
                this.nodeName = clusterManager.getNodeId();
            } else {
                this.sharedCachesDirectory = new File(jiraHome.getExportDirectory(), "logViewer");
                if (!this.sharedCachesDirectory.exists()) {
                    this.sharedCachesDirectory.mkdirs();
                }
            }
            LOG.info("IUMClusterAnalyzer " + this.sharedCachesDirectory.getAbsoluteFile());
        } catch (Exception e) {
            LOG.error("Exception IUMClusterAnalyzer " + e.getMessage(), e);
        }


    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registered after construction so the consumer receives messages only once all fields are
        // set.
        clusterMessagingService.registerListener(ANALYZE_CHANNEL, messageConsumer);
    }

    @Override
    public void destroy() throws Exception {
        clusterMessagingService.unregisterListener(ANALYZE_CHANNEL, messageConsumer);
        // shutdown stops new submissions but lets already queued analysis tasks finish.
        executorService.shutdown();
        // Clears the static ProcessingResults singleton, which would otherwise keep its entries
        // after this bean is gone.
        ProcessingResults.getInstance().clearResult();
    }

    public void sendMessage(String message) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("SEND sendMessage=> " + ANALYZE_CHANNEL + " ==> " + message);
        }
        // File lists are not sent on the channel itself. The list goes into SYNC_VALUE and only a
        // key such as FILE:12345 is sent, which receivers match against SYNC_KEY.
        if (message.startsWith(FILE_PREFIX)) {
            String syncKey = FILE_PREFIX + System.currentTimeMillis();
            dao.setValue(SYNC_KEY, syncKey);
            dao.setValue(SYNC_VALUE, message);
            clusterMessagingService.sendRemote(ANALYZE_CHANNEL, syncKey);
        } else {
            clusterMessagingService.sendRemote(ANALYZE_CHANNEL, message);
        }
    }

    /**
     * Receivers poll at most 50 times, 200 ms apart, so they give up after about 10 seconds.
     */
    private static final int maxRetries = 50;

    private static final long delayMillis = 200;

    /**
     * Polls the DAO until SYNC_KEY equals key, ignoring case, then returns SYNC_VALUE, which still
     * starts with FILE:. If a newer request has replaced SYNC_KEY, the key never matches and null
     * comes back after the retries. An interrupt or a DAO error also yields null.
     */
    private String getValueWithDelay(String key) {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("getValueWithDelay: key={}", key);
            }
            for (int i = 0; i < maxRetries; i++) {
                String cacheKey = dao.getValue(SYNC_KEY);
                if (key.equalsIgnoreCase(cacheKey)) {
                    String logContent = dao.getValue(SYNC_VALUE);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getLogWithDelay: key={}, logContent={}", key, logContent);
                    }
                    return logContent;
                }
                Thread.sleep(delayMillis);
            }
            LOG.info("Cache value for key '" + key + "' not found after " + maxRetries + " retries.");
            return null;
        } catch (Exception e) {
            LOG.error(String.format("Error while getting log with delay for key %1$s: %2$s", key, e.getMessage()), e);
        }
        return null;
    }

    public String saveOnDisk(LogStats logStats) {
        // One CSV per node, e.g. node1_results.csv, so nodes never write to the same file.
        File results = new File(this.sharedCachesDirectory, nodeName + "_" + SYNC_RESULT);
        logsAnalyser.saveOnDisk(results, logStats);
        LOG.info("Processed:" + results.getAbsolutePath());

        // The path is registered before the merge is tried, so whichever node finishes last, when
        // the path count reaches the live node count, builds results.csv.
        updateResultFiles(results.getAbsolutePath());
        createResultFiles();
        return results.getAbsolutePath();
    }

    /**
     * Starts a run from scratch by clearing both shared lists and the local processing results.
     * Only the merged CSV is deleted; per-node CSVs are overwritten by the next saveOnDisk.
     */
    public void resetResultFiles() {
        dao.setValue(SYNC_FILES, "");
        dao.setValue(SYNC_COMBINE_FILES, "");
        ProcessingResults.getInstance().clearResult();

        File results = new File(this.sharedCachesDirectory, SYNC_RESULT);
        if (results.exists()) {
            results.delete();
        }
    }

    public boolean createResultFiles() {
        String value = dao.getValue(SYNC_FILES);
        // Returns false when nothing is registered to merge.
        if (StringUtils.isEmpty(value)) {
            return false;
        }
        String[] files = value.split(",");
        // In a cluster the merge waits until every live node has reported; e.g. two paths with
        // three live nodes returns false. A single node merges its one path.
        if (clusterManager.isClustered() && files.length != clusterManager.findLiveNodes().size()) {
            return false;
        }
        try {
            File results = new File(this.sharedCachesDirectory, SYNC_RESULT);
            logsAnalyser.concatenateFiles(files, results.getAbsolutePath());

            // Recording the merged path lets the RESPONSE handler skip merging again.
            dao.setValue(SYNC_COMBINE_FILES, results.getAbsolutePath());
            if (LOG.isDebugEnabled())
                LOG.debug("Generate from:" + value + " ==>" + results.getAbsolutePath());
            return true;
        } catch (Exception e) {
            LOG.error("Exception:" + e.getMessage(), e);
        }
        return false;
    }

    /**
     * The read-append-write of SYNC_FILES is held under the cluster lock named after SYNC_FILES, so
     * it is guarded across nodes. Example: "" plus "/x" gives "/x"; "/x" plus "/y" gives "/x,/y".
     */
    public synchronized boolean updateResultFiles(String fileName) {
        // synchronized orders callers on this node, and the cluster lock orders them across nodes.
        ClusterLock lock = clusterLockService.getLockForName(IUMClusterAnalyzer.class.getName() + "." + SYNC_FILES);
        lock.lock();
        String value;
        try {
            value = dao.getValue(SYNC_FILES);
            if (LOG.isDebugEnabled()) {
                LOG.debug("updateResultFiles : " + fileName + " <== value=" + value);
            }

            if (StringUtils.isEmpty(value)) {
                value = fileName;
            } else {
                value = value + "," + fileName;
            }

            dao.setValue(SYNC_FILES, value);
        } finally {
            // Released in finally so a failing DAO call cannot leave other nodes blocked on the
            // lock.
            lock.unlock();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("updateResultFiles : " + fileName + " ==> value=" + value);
        }

        // Returns true on every path that does not throw.
        return true;
    }

    public void analyseLogs(String[] fileNames) {
        // The reset comes before the broadcast so paths from an earlier run are not counted toward
        // this one.
        resetResultFiles();
        if (clusterManager.isClustered()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("ANALYZE_CHANNEL: " + ANALYZE_CHANNEL + " fileNames=" + StringUtils.join(fileNames, ","));
            }
            // Only clustered nodes broadcast. sendMessage stores the list in the DAO and sends
            // just its key.
            sendMessage(FILE_PREFIX + StringUtils.join(fileNames, ","));
        }

        // The requesting node analyses the same files locally on the pool, in parallel with the
        // other nodes.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("fileNames=" + StringUtils.join(fileNames, ","));
                    }
                    LogStats logStats = logsAnalyser.extractLogs(fileNames);
                    String fileName = saveOnDisk(logStats);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Saved as :" + fileName);
                    }
                    // saveOnDisk has already tried to merge; without a cluster this call merges
                    // the single CSV again.
                    if (!clusterManager.isClustered()) {
                        createResultFiles();
                    }
                } catch (Exception e) {
                    LOG.error("Exception:" + e.getMessage(), e);
                    // Failures are broadcast as ERROR: messages, which receivers only log.
                    sendMessage(ANALYZE_ERROR + e.getMessage());
                }
            }
        });
    }

    public boolean isClustered() {
        return this.clusterManager.isClustered();
    }

    /**
     * Handles messages from other nodes. FILE: starts an analysis on the pool, RESPONSE: may
     * trigger the merge, and ERROR: is logged.
     */
    private class MessageConsumer implements ClusterMessageConsumer {
        public void receive(final String channel, String message, final String senderId) {
            if (ANALYZE_CHANNEL.equals(channel)) {
                // Drops messages that have no sender or that come from this node itself, comparing
                // node ids while ignoring case.
                if (senderId != null && !senderId.equalsIgnoreCase(clusterManager.getNodeId())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("RECEIVED channel=" + ANALYZE_CHANNEL + " msg=" + message);
                    }

                    if (!StringUtils.isEmpty(message)) {
                        if (message.startsWith(FILE_PREFIX)) {
                            String key = message;
                            // The work goes to the pool so the messaging thread is not held for
                            // the poll of up to 10 seconds and the analysis.
                            executorService.submit(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String allFiles = getValueWithDelay(key);
                                        if (allFiles != null) {
                                            // Strips the prefix and splits the rest; e.g.
                                            // FILE:a.log,b.log gives a.log and b.log.
                                            String[] files = allFiles.substring(FILE_PREFIX.length()).split(",");
                                            LogStats logStats = logsAnalyser.extractLogs(files);
                                            String fileName = saveOnDisk(logStats);
                                            // Replies with the path of this node's CSV.
                                            sendMessage(ANALYZE_RESPONSE + fileName);
                                        } else {
                                            // ERROR with no text means the file list was not found
                                            // within the retries.
                                            sendMessage(ANALYZE_ERROR);
                                        }
                                    } catch (Exception e) {
                                        LOG.error("Exception:" + e.getMessage(), e);
                                        sendMessage(ANALYZE_ERROR + e.getMessage());
                                    }
                                }
                            });
                        } else if (message.startsWith(ANALYZE_RESPONSE)) {
                            message = message.substring(ANALYZE_RESPONSE.length());
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Processed:" + ANALYZE_RESPONSE + message);
                            }
                            // Merges only while no merged CSV is recorded. createResultFiles
                            // itself still returns false until every live node has registered.
                            if (StringUtils.isEmpty(dao.getValue(SYNC_COMBINE_FILES))) {
                                createResultFiles();
                            }
                        } else if (message.startsWith(ANALYZE_ERROR)) {
                            // Errors from other nodes are only logged; nothing is reset or
                            // retried.
                            message = message.substring(ANALYZE_ERROR.length());
                            if (LOG.isDebugEnabled()) {
                                LOG.debug("Processed:" + ANALYZE_ERROR + message);
                            }
                        }
                    }
                }
            }
        }
    }
}
