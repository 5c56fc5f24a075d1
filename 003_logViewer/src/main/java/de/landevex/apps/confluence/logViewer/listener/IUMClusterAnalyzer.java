/*
 * Runs a log analysis on every cluster node and merges the per-node outputs into one CSV in a
 * shared directory. analyseLogs clears earlier state, marks this node as initiator and broadcasts
 * the file names as a FILE: message. Each node then extracts stats on a pooled thread, writes its
 * own CSV and appends that path to the SYNC_FILES setting under a cluster lock. Other nodes reply
 * with RESPONSE: messages, and the initiator retries createResultFiles until the path count equals
 * the node count, then concatenates the files and records the result in SYNC_COMBINE_FILES.
 * Without a cluster the same path runs with one file and no messages.
 */
package de.landevex.apps.confluence.logViewer.listener;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.executor.ThreadLocalDelegateExecutorFactory;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.log.ProcessingResults;
import de.landevex.apps.confluence.logViewer.servlet.LogsAnalyser;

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
public class IUMClusterAnalyzer implements InitializingBean ,DisposableBean {
	private final static Logger LOG = LoggerFactory.getLogger(IUMClusterAnalyzer.class);

	/**
	 * Used as the node name when this node's information is unavailable; fixed once per class
	 * load.
	 */
	private static final String PSEUDO_NODENAME="Node"+System.currentTimeMillis();
	/**
	 * Channel tag carried by every message; received messages on other channels are ignored.
	 */
	private static final String ANALYZE_CHANNEL="analyze-channel3";

	/**
	 * Message prefixes: FILE: carries comma-joined file names, RESPONSE: a saved result path, and
	 * ERROR: a failure text.
	 */
	public static final String FILE_PREFIX="FILE:";
	public static final String ANALYZE_RESPONSE="RESPONSE:";
	public static final String ANALYZE_ERROR="ERROR:";
	/**
	 * Setting names read by getValueWithDelay, which waits for SYNC_KEY to hold a given key before
	 * reading SYNC_VALUE.
	 */
	public static final String SYNC_KEY="CACHE_KEY";
	public static final String SYNC_VALUE="CACHE_VALUE";
	/**
	 * SYNC_FILES holds the comma-separated per-node result paths of the current run;
	 * SYNC_COMBINE_FILES holds the path of the merged file.
	 */
	public static final String SYNC_FILES="SYNC_FILES";
	public static final String SYNC_COMBINE_FILES="SYNC_COMBINE_FILES";
	/**
	 * File name of the merged output; per-node files prefix it with the node name and an
	 * underscore.
	 */
	public static final String SYNC_RESULT="results.csv";



	// For cluster use
	@ComponentImport
	private final ClusterManager clusterManager;

	@ComponentImport
	private final BootstrapManager bootstrapManager;

	@ComponentImport
	private final EventPublisher eventPublisher;
	@ComponentImport
	private final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory;
	@ComponentImport
	private final ClusterLockService clusterLockService;

	private final LogsAnalyser logsAnalyser;
	private final ExecutorService executorService;
	private final DAO dao;

	/**
	 * Per-node and merged CSVs live here: logViewer under the shared home when clustered,
	 * otherwise under the Confluence home.
	 */
	private File sharedCachesDirectory;
	/**
	 * Stays empty without a cluster, so the single node's file is named _results.csv.
	 */
	private String nodeName="";
	/**
	 * True only on the node whose analyseLogs started the current run; volatile because the event
	 * thread and the executor threads both read and write it.
	 */
	private volatile boolean initiator=false;
	private static final int maxRetries = 50; // 10 seconds (50 * 200ms)
	private static final long delayMillis = 200; // Delay in milliseconds


	@Inject
	public IUMClusterAnalyzer(final ClusterManager clusterManager,final BootstrapManager bootstrapManager,
							  final EventPublisher eventPublisher,final ThreadLocalDelegateExecutorFactory threadLocalDelegateExecutorFactory,
							  final LogsAnalyser logsAnalyser,final DAO dao,final ClusterLockService clusterLockService)
	{
		this.clusterManager=clusterManager;
		this.clusterLockService=clusterLockService;
		this.bootstrapManager=bootstrapManager;
		this.eventPublisher=eventPublisher;
		this.dao=dao;
		this.threadLocalDelegateExecutorFactory=threadLocalDelegateExecutorFactory;
		// Four worker threads, wrapped so each submitted task runs with the thread-local context
		// of the thread that submitted it.
		ExecutorService raw = Executors.newFixedThreadPool(4);
		this.executorService = threadLocalDelegateExecutorFactory.createExecutorService(raw);
		this.logsAnalyser=logsAnalyser;
		// Errors while choosing or creating the directory are only logged, so the bean is still
		// created and sharedCachesDirectory may stay null.
		try {
			if (this.clusterManager.isClustered()) {
				sharedCachesDirectory = new File(bootstrapManager.getSharedHome(), "logViewer" );
				if( !sharedCachesDirectory.exists()) {
					sharedCachesDirectory.mkdirs();
				}
				nodeName= clusterManager.getThisNodeInformation().getAnonymizedNodeIdentifier();
			} else {
				sharedCachesDirectory= new File(bootstrapManager.getConfluenceHome(), "logViewer" );
				if( !sharedCachesDirectory.exists()) {
					sharedCachesDirectory.mkdirs();
				}
			}
			LOG.info("IUMClusterAnalyzer "+sharedCachesDirectory.getAbsoluteFile());
		}catch (Exception e)
		{
			LOG.error("Exception IUMClusterAnalyzer "+e.getMessage(),e);
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Registration lets onSyncClusterMessage receive events; destroy undoes it.
		eventPublisher.register(this);
	}
	@Override
	public void destroy() throws Exception
	{
		eventPublisher.unregister(this);
		// shutdown refuses new tasks but lets running analyses finish.
		this.executorService.shutdown();
		ProcessingResults.getInstance().clearResult();
	}

	/**
	 * Publishes nothing when not clustered. The sender's node identifier goes in both as event
	 * source and as the node field, which receivers compare with their own identifier to skip
	 * their own messages.
	 */
	private void sendRemote(String channel,String message)
	{

		if (clusterManager.isClustered()) {
			ClusterNodeInformation clusterNodeInformation=clusterManager.getThisNodeInformation();
			String nodeName=(clusterNodeInformation!=null)?clusterNodeInformation.getAnonymizedNodeIdentifier():PSEUDO_NODENAME;

			if (clusterNodeInformation != null&& LOG.isDebugEnabled()) {
				LOG.debug("onSyncClusterMessage Source=" + clusterNodeInformation.getAnonymizedNodeIdentifier());
			}
			eventPublisher.publish(new SyncClusterMessage(nodeName,channel,message,nodeName));
		}
	}

	public void sendMessage(String message)
	{
		if(LOG.isDebugEnabled())
		{
			LOG.debug("SEND sendMessage=> "+ANALYZE_CHANNEL+" ==> "+message);
		}
		sendRemote(ANALYZE_CHANNEL,message);

	}

	/**
	 * Polls up to maxRetries times, delayMillis apart, until the SYNC_KEY setting equals key
	 * ignoring case, then returns SYNC_VALUE. Returns null on timeout or on any error, including
	 * interruption.
	 */
	private String getValueWithDelay(String key) {
		try {

			if(LOG.isDebugEnabled()) {
				LOG.debug( "getValueWithDelay: key={}",  key);
			}
			for (int i = 0; i < maxRetries; i++) {
				if(key.equalsIgnoreCase(dao.getValue(IUMClusterAnalyzer.SYNC_KEY))) {
					String logContent=dao.getValue(IUMClusterAnalyzer.SYNC_VALUE);
					if(LOG.isDebugEnabled()) {
						LOG.debug("getLogWithDelay: key={}, logContent={}", key, logContent);
					}
					return logContent;
				}
				// Wait for a specified delay before trying again
				Thread.sleep(delayMillis);
			}
			LOG.info("Cache value for key '"+key+"' not found after "+maxRetries+" retries.");
			return null;
		}catch (Exception e) {
			LOG.error(String.format("Error while getting log with delay for key %1$s: %2$s",  key,e.getMessage()),e);
		}
		return null;
	}


	/**
	 * Writes this node's stats to nodeName_results.csv and registers the path in SYNC_FILES. On a
	 * single node, or on the initiator, it then tries to build the merged file. Returns the
	 * per-node path, which remote nodes send back in their RESPONSE: message.
	 */
	public String saveOnDisk(LogStats logStats)
	{
		File results= new File(sharedCachesDirectory,nodeName+"_"+SYNC_RESULT);
		logsAnalyser.saveOnDisk(results,logStats);
		LOG.info("Processed:"+results.getAbsolutePath());
		updateResultFiles(results.getAbsolutePath());
		if (!clusterManager.isClustered() || initiator) createResultFiles();
		return results.getAbsolutePath();
	}

	/**
	 * Clears both path settings and the in-memory results and deletes the merged file; per-node
	 * files are not deleted here.
	 */
	public void resetResultFiles()
	{
		dao.setValue(SYNC_FILES,"");
		dao.setValue(SYNC_COMBINE_FILES,"");
		ProcessingResults.getInstance().clearResult();
		File results= new File(sharedCachesDirectory,SYNC_RESULT);
		if(results.exists())
		{
			results.delete();
		}
	}

	/**
	 * Returns false while SYNC_FILES is empty or, in a cluster, while its entry count differs from
	 * the node count. For example, with three nodes a,b gives 2 and waits, while a,b,c gives 3 and
	 * is merged into results.csv. synchronized only stops this node from merging twice at once; it
	 * does not coordinate between nodes.
	 */
	public synchronized boolean createResultFiles()
	{
		String value=dao.getValue(SYNC_FILES);
		if(StringUtils.isEmpty(value))
		{
			return false;
		}
		String[] files= value.split(",");

		if (clusterManager.isClustered()) {
			if(files.length!=clusterManager.getAllNodesInformation().size())
			{
				return false;
			}
		}
		try {
			File results= new File(sharedCachesDirectory,SYNC_RESULT);
			logsAnalyser.concatenateFiles(files,results.getAbsolutePath());
			// Set only after concatenation succeeds; a failure is logged and returns false without
			// setting it.
			dao.setValue(SYNC_COMBINE_FILES,results.getAbsolutePath());
			if(LOG.isDebugEnabled())
			{
				LOG.debug("Generate from:"+value+" ==>"+results.getAbsolutePath());
			}
			return true;
		}catch (Exception e)
		{
			LOG.error("Exception:"+e.getMessage(),e);
		}
		return false;
	}
	/**
	 * Appends to SYNC_FILES with a comma separator. The read and write are held under the cluster
	 * lock named after SYNC_FILES, so nodes finishing together do not overwrite each other's entry.
	 */
	public synchronized boolean  updateResultFiles(String fileName)
	{
		// The lock name is this class name plus .SYNC_FILES, so every node contends for the same
		// lock.
		ClusterLock lock=clusterLockService.getLockForName(IUMClusterAnalyzer.class.getName()+"."+SYNC_FILES);
		lock.lock();
		String value;
		try {
			value=dao.getValue(SYNC_FILES);
			if(LOG.isDebugEnabled())
			{
				LOG.debug("updateResultFiles : "+fileName+" <== value="+value);
			}

			if(StringUtils.isEmpty(value))
			{
				value=fileName;
			}else {
				// For example an existing value /x/a_results.csv becomes
				// /x/a_results.csv,/x/b_results.csv.
				value=value+","+fileName;
			}
			dao.setValue(SYNC_FILES,value);
		} finally {
			lock.unlock();
		}
		if(LOG.isDebugEnabled())
		{
			LOG.debug("updateResultFiles : "+fileName+" ==> value="+value);
		}
		return true;
	}

	public void analyseLogs(String[] fileNames)
	{
		// Reset comes first so the count in createResultFiles only sees paths from this run.
		resetResultFiles();
		// Set before the broadcast, so responses from fast nodes already find this node marked as
		// initiator.
		initiator=true;
		if (clusterManager.isClustered()) {
			if(LOG.isDebugEnabled())
			{
				LOG.debug("ANALYZE_CHANNEL: "+ANALYZE_CHANNEL+" fileNames="+ StringUtils.join(fileNames,","));
			}
			// Other nodes start their own extraction on receiving this, while the local run below
			// proceeds in parallel.
			sendMessage(FILE_PREFIX+ StringUtils.join(fileNames,","));
		}

		// Runs off the calling thread, so analyseLogs returns at once; results arrive later
		// through the settings and the merged file.
		executorService.submit(new Runnable() {
			public void run() {
				 try {
					 if(LOG.isDebugEnabled())
					 {
						 LOG.debug("fileNames="+ StringUtils.join(fileNames,","));
					 }

					 LogStats logStats=logsAnalyser.extractLogs(fileNames);
					String fileName=saveOnDisk(logStats);
					if(LOG.isDebugEnabled())
					{
						LOG.debug("Saved as :"+fileName);
					}
					if (!clusterManager.isClustered()) {
						createResultFiles();
					}

				}catch (Exception e)
				{
					LOG.error("Exception:"+e.getMessage(),e);
					// The failure is broadcast as ERROR:, which receivers only log.
					sendMessage(ANALYZE_ERROR+e.getMessage());
				}
			}
		});
	}
	public boolean isClustered()
	{
		return clusterManager.isClustered();

	}

	/**
	 * Acts only on wrapped SyncClusterMessage events tagged with ANALYZE_CHANNEL.
	 */
	@EventListener
	public void onSyncClusterMessage(ClusterEventWrapper clusterEventWrapper)
	{
		Object wrappedEvent=clusterEventWrapper.getEvent();
		if(clusterEventWrapper.getEvent() instanceof SyncClusterMessage)
		{
			SyncClusterMessage event=(SyncClusterMessage) wrappedEvent;
			ClusterNodeInformation clusterNodeInformation=clusterManager.getThisNodeInformation();
			String nodeName=(clusterNodeInformation!=null)?clusterNodeInformation.getAnonymizedNodeIdentifier():PSEUDO_NODENAME;
			if(LOG.isDebugEnabled()) {
				LOG.debug("onSyncClusterMessage: channel="+event.channel+" nodeName="+nodeName+ " message="+event.getMessage());
			}
			if(ANALYZE_CHANNEL.equals(event.channel))
			{
				// Skips messages whose node field equals this node's identifier, and all messages
				// while this node's information is missing.
				if(!nodeName.equals(event.node) && clusterNodeInformation!=null) {
					if(LOG.isDebugEnabled()) {
						LOG.debug("RECEIVED channel="+ANALYZE_CHANNEL +" message=" +event.getMessage());
					}
					if(!StringUtils.isEmpty(event.getMessage()))
					{
						if(event.getMessage().startsWith(FILE_PREFIX))
						{
							// A FILE: request means another node is initiator, so this node must
							// not try to merge.
							initiator=false;
							executorService.submit(new Runnable() 
							{
								public void run()
								{
									try
									{
										// Strips the prefix and splits on commas, reversing the
										// join done in analyseLogs.
										String[] files = event.getMessage().substring(FILE_PREFIX.length()).split(",");
										if(files!=null) 
										{
											LogStats logStats = logsAnalyser.extractLogs(files);
											String fileName = saveOnDisk(logStats);
											// The reply lets the initiator recheck the path count;
											// this node's path is already in SYNC_FILES by now.
											sendMessage(ANALYZE_RESPONSE + fileName);
										}
										else
										{
											sendMessage(ANALYZE_ERROR);
										}
										
									}
									catch(Exception e)
									{
										LOG.error("Exception:"+e.getMessage(),e);
										sendMessage(ANALYZE_ERROR+e.getMessage());
									}
								}
							});

						}
						else if(event.getMessage().startsWith(ANALYZE_RESPONSE))
						{
							if(LOG.isDebugEnabled())
							{
								LOG.debug("Processed:RESPONSE:"+event.getMessage().substring(ANALYZE_RESPONSE.length()));
							}

							// On the node that started the run, every response re-checks the
							// file count, so the response that completes the set triggers combining.
							if (initiator) createResultFiles();

						}
						else if(event.getMessage().startsWith(ANALYZE_ERROR))
						{
							// Errors from other nodes are only logged; nothing here stops or
							// retries the run.
							LOG.info("Processed:ERROR:"+event.getMessage().substring(ANALYZE_ERROR.length()));

						}

					}
				}
			}
		}
	}

	/**
	 * Event sent between nodes; node is the sender's identifier, and channel decides which handler
	 * acts on it.
	 */
	public static class SyncClusterMessage  extends ConfluenceEvent implements ClusterEvent {

		final private String channel;
		final private String message;
		final private String node;


		public SyncClusterMessage(Object src,String channel, String message,String node) {
			super(src );
			this.channel=channel;
			this.message=message;
			this.node=node;
		}

		public String getChannel() {
			return channel;
		}

		public String getMessage() {
			return message;
		}

		public String getNode() {
			return node;
		}

	}
}
