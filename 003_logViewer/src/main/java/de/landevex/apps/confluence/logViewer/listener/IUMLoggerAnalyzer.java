/*
 * Registers itself with the event publisher when the bean starts and unregisters when it is
 * destroyed. On each logout, and at both of those lifecycle points, it clears the log statistics
 * kept in the current HTTP session through UtilLogStats. Outside a Struts action thread there is
 * no request, so nothing is cleared.
 */
package de.landevex.apps.confluence.logViewer.listener;

import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.opensymphony.xwork2.ActionContext;

import de.landevex.apps.confluence.logViewer.utils.UtilLogStats;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

@ExportAsService(IUMLoggerAnalyzer.class)
@Named("IUMLoggerAnalyzer")
public class IUMLoggerAnalyzer implements InitializingBean, DisposableBean {

	private static final Logger LOG = LoggerFactory.getLogger(IUMLoggerAnalyzer.class);

	private HttpSession session;

	private final EventPublisher eventPublisher;

	@Inject
	public IUMLoggerAnalyzer(EventPublisher eventPublisher){
		this.eventPublisher = eventPublisher;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		eventPublisher.register(this);
		clearSession();
	}

	@Override
	public void destroy() throws Exception {
		eventPublisher.unregister(this);
		clearSession();
	}

	@EventListener
	public void onLogoutEvent(LogoutEvent logoutEvent){
		clearSession();
	}

	/**
	 * Clears only when the current thread has a Struts ActionContext and a servlet request. Any
	 * exception is logged and swallowed, so startup, shutdown and logout handling carry on even if
	 * clearing fails.
	 */
	private void clearSession(){
		try {
			if(ActionContext.getContext() != null){
				HttpServletRequest request = ServletActionContext.getRequest();
				if(request!=null && request.getSession()!= null){
					UtilLogStats.clearSession(request.getSession());
				}
			}
		} catch (Exception e) {
			LOG.error("Exception IUMListener "+ e.getMessage(),e);
		}
	}


}
