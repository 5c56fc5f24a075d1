// Stand-in host service: a secure admin session is granted to any signed-in admin.
package standin.host.services;

import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import standin.host.Host;
import standin.host.HostContext;

@Named
public class HostWebSudoManager implements WebSudoManager {
    private final Host host;

    @Inject
    public HostWebSudoManager(Host host) {
        this.host = host;
    }

    private boolean granted() {
        return host.getUsers().isAdmin(HostContext.currentUserName());
    }

    public boolean canExecuteRequest(HttpServletRequest request) {
        return granted();
    }

    public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
        try {
            // The browser is sent to the host's plain login page, whereas the product redirects to
            // its own page that asks the admin to enter the password again for a secure session.
            response.sendRedirect(host.loginUrl(request.getRequestURL().toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
        if (!granted()) {
            throw new WebSudoSessionException("no secure administrator session");
        }
    }

    public boolean canExecuteRequest(jakarta.servlet.http.HttpServletRequest request) {
        return granted();
    }

    public void enforceWebSudoProtection(jakarta.servlet.http.HttpServletRequest request, jakarta.servlet.http.HttpServletResponse response) {
        try {
            response.sendRedirect(host.loginUrl(request.getRequestURL().toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void willExecuteWebSudoRequest(jakarta.servlet.http.HttpServletRequest request) throws WebSudoSessionException {
        if (!granted()) {
            throw new WebSudoSessionException("no secure administrator session");
        }
    }
}
