/*
 * Relays short text commands between Confluence cluster nodes over one named channel, and applies
 * logger-level changes that arrive from other nodes. sendMessage wraps the text in an
 * IUMSyncClusterMessage tagged with this node's anonymized identifier and publishes it only on a
 * clustered instance. Received cluster events arrive in a ClusterEventWrapper, which
 * onIUMSyncClusterMessage unwraps. A LOGGER: message sets a logger level through the logging
 * service and is answered with a LOGGER_RESPONSE: message, which receivers only log. Registration
 * with the event publisher lasts from afterPropertiesSet until destroy.
 */
package de.landevex.apps.confluence.ium.listener;

import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.cluster.ClusterNodeInformation;
import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEvent;
import com.atlassian.confluence.event.events.cluster.ClusterEventWrapper;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.spring.container.ContainerManager;

import de.landevex.apps.confluence.ium.util.ReflectionLoggingConfigService;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component ("SyncListener")
public class SyncListener implements InitializingBean, DisposableBean {
	private static final Logger LOG = LoggerFactory.getLogger(SyncListener.class);
	private static final String IUM_CHANNEL = "ium-channel";
	// Fallback name used when this node has no cluster information. It is built from the class
	// load time in milliseconds and stays fixed after that.
	private static final String PSEUDO_NODENAME = "Node" + System.currentTimeMillis();
	
	public static final String LOGGER_PREFIX = "LOGGER:";
	public static final String LOGGER_PREFIX_RESPONSE = "LOGGER_RESPONSE:";

	@ComponentImport
	private final EventPublisher eventPublisher;
    
	@ComponentImport
    private final ClusterManager clusterManager;
	
	private ReflectionLoggingConfigService loggingConfigService;
    
    @Inject
    public SyncListener(final EventPublisher eventPublisher, final ClusterManager clusterManager) {
        this.eventPublisher = eventPublisher;
        this.clusterManager = clusterManager;
        // Looks up the container's "loggingConfigService" component by name at construction and
        // wraps it in ReflectionLoggingConfigService.
        loggingConfigService = new ReflectionLoggingConfigService(ContainerManager.getComponent("loggingConfigService"));
    }

    @Override
	public void afterPropertiesSet() throws Exception {
    	eventPublisher.register(this);
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
	}
	
	public void sendMessage(String message){
		if (LOG.isDebugEnabled()) {LOG.debug("SEND sendMessage=> " + IUM_CHANNEL + " ==> " + message);}
		sendRemote(IUM_CHANNEL, message);
	}
	
    // Does nothing on a non-clustered instance, so the message is dropped there. The node name
    // serves as both the event source and the sender tag. Receivers compare that tag with their
    // own name to skip their own messages.
    private void sendRemote(String channel, String message) {
        if (clusterManager.isClustered()) {
            ClusterNodeInformation clusterNodeInformation = clusterManager.getThisNodeInformation();
            String nodeName = clusterNodeInformation != null 
            		? clusterNodeInformation.getAnonymizedNodeIdentifier() 
            				: PSEUDO_NODENAME;
            if (clusterNodeInformation != null && LOG.isDebugEnabled()) {
            	LOG.debug("onSyncClusterMessage Source=" + clusterNodeInformation.getAnonymizedNodeIdentifier());
            }
            eventPublisher.publish(new IUMSyncClusterMessage(nodeName, channel, message, nodeName));
        }
    }
    
    @EventListener
    public void onIUMSyncClusterMessage(ClusterEventWrapper clusterEventWrapper) {
    	Object wrappedEvent = clusterEventWrapper.getEvent();
    	// Any other wrapped cluster event is ignored.
    	if (clusterEventWrapper.getEvent() instanceof IUMSyncClusterMessage) {
            IUMSyncClusterMessage event = IUMSyncClusterMessage.class.cast( wrappedEvent );
            ClusterNodeInformation clusterNodeInformation = clusterManager.getThisNodeInformation();
            String nodeName = (clusterNodeInformation != null ? clusterNodeInformation.getAnonymizedNodeIdentifier() : PSEUDO_NODENAME);
            if (LOG.isDebugEnabled()) {
            	LOG.debug("onSyncClusterMessage: channel=" + event.channel + " nodeName=" +  nodeName + " message=" + event.getMessage());
            }
        	
        	// Three conditions must all hold: the channel matches, the sender is not this node,
        	// and this node has real cluster information. For example, node A sends with tag A; if
        	// A receives its own message, nodeName equals event.node and the message is skipped,
        	// while node B processes it.
        	if (IUM_CHANNEL.equals(event.channel)
        			&& !nodeName.equals(event.node)
        			&& clusterNodeInformation != null) {
        		if (LOG.isDebugEnabled()) {
        			LOG.debug("RECEIVED channel=" + event.channel + " message=" + event.getMessage());
        		}
        		if (!StringUtils.isEmpty(event.getMessage())) {
        			if (event.getMessage().startsWith(LOGGER_PREFIX)) {
        				// For example, "LOGGER:x.y,DEBUG" splits into [x.y, DEBUG], where index 0
        				// is the logger name and index 1 the level. Text with no comma gives a
        				// one-element array, and reading index 1 then throws
        				// ArrayIndexOutOfBoundsException.
        				final String[] loggerValues = ((event.getMessage()).substring(LOGGER_PREFIX.length()))
	        					.split(",");
        				loggingConfigService.setLevelForLogger(loggerValues[0], loggerValues[1]);
        				// The reply goes through sendMessage on the same channel, so every other
        				// clustered node receives it, including the one that sent the request.
        				sendMessage(LOGGER_PREFIX_RESPONSE + loggerValues[1]);
        			} else if (event.getMessage().startsWith(LOGGER_PREFIX_RESPONSE)) {
        				if (LOG.isDebugEnabled()) {
        					LOG.debug( "Processed:" + LOGGER_PREFIX_RESPONSE
        						+ (event.getMessage()).substring(LOGGER_PREFIX_RESPONSE.length()) );
        				}
        			}
            	}
        	}
        }
    }
    
    // Cluster-event payload carrying the channel, the message text and the sender's node tag. The
    // src argument becomes the event source.
    public static class IUMSyncClusterMessage extends ConfluenceEvent implements ClusterEvent {
        private final String channel;
        private final String message;
        private final String node;

        public IUMSyncClusterMessage(Object src, String channel, String message, String node) {
            super(src);
            this.channel = channel;
            this.message = message;
            this.node = node;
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
