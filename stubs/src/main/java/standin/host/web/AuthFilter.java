// Stand-in host (javax web layer): sign-in by HTTP Basic or by the session of the login form.
package standin.host.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import standin.host.Host;
import standin.host.HostContext;

class AuthFilter implements Filter {
    static final String SESSION_USER = "standin.user";
    private final Host host;

    AuthFilter(Host host) {
        this.host = host;
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) resp;
        String user = null;
        HttpSession session = request.getSession(false);
        if (session != null) {
            user = (String) session.getAttribute(SESSION_USER);
        }
        String auth = request.getHeader("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            int colon = decoded.indexOf(':');
            String name = colon < 0 ? decoded : decoded.substring(0, colon);
            String password = colon < 0 ? "" : decoded.substring(colon + 1);
            // A wrong password gets a 401 at once, however often it is tried, whereas the product
            // counts failed logins and asks for a CAPTCHA after several.
            if (!host.getUsers().checkPassword(name, password)) {
                response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "wrong user name or password");
                return;
            }
            user = host.getUsers().byName(name).name;
        }
        if (user == null && "basic".equals(request.getParameter("os_authType"))) {
            // as the product: ask the browser for Basic credentials
            response.setHeader("WWW-Authenticate", "Basic realm=\"stand-in host\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        final String signedIn = user;
        if (signedIn != null) { // Seraph's session attributes, as the product's sign-in leaves them
            request.getSession().setAttribute("seraph_defaultauthenticator_user", (Principal) () -> signedIn);
            request.getSession().setAttribute("seraph_defaultauthenticator_user_id", signedIn);
        }
        HttpServletRequest wrapped = signedIn == null ? request : new HttpServletRequestWrapper(request) {
            @Override
            public String getRemoteUser() {
                return signedIn;
            }

            @Override
            public Principal getUserPrincipal() {
                return () -> signedIn;
            }
        };
        HostContext.setCurrentUserName(signedIn);
        HostRequests.set(wrapped, response);
        try {
            chain.doFilter(wrapped, response);
        } finally {
            HostContext.setCurrentUserName(null);
            HostRequests.set(null, null);
        }
    }
}
