// Stand-in host service: the Confluence logout event the host publishes at /logout.
package standin.host.confluence;

import com.atlassian.confluence.event.events.security.LogoutEvent;
import org.apache.struts2.ServletActionContext;
import standin.host.HostLogoutEvent;

import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named
public class ConfluenceLogoutEvent implements HostLogoutEvent {
    public Object create(String userName) {
        HttpServletRequest req = ServletActionContext.getRequest();
        return new LogoutEvent(this, userName, req == null ? null : req.getSession(false));
    }
}
