// Stand-in host: XSRF tokens, one per HTTP session, posted as "atl_token".
package standin.host.confluence;

import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import javax.inject.Named;
import java.util.UUID;

@Named
public class HostXsrfTokens implements XsrfTokenValidator, XsrfTokenService {
    public static final String PARAMETER = "atl_token";
    private static final String ATTRIBUTE = "standin.xsrf.token";

    public String generateValidToken(HttpServletRequest request) {
        HttpSession session = request.getSession(true);
        synchronized (session) {
            String token = (String) session.getAttribute(ATTRIBUTE);
            if (token == null) {
                token = UUID.randomUUID().toString();
                session.setAttribute(ATTRIBUTE, token);
            }
            return token;
        }
    }

    public boolean validateFormEncodedToken(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        String token = request.getParameter(PARAMETER);
        return session != null && token != null && token.equals(session.getAttribute(ATTRIBUTE));
    }

    public String getXsrfParameterName() {
        return PARAMETER;
    }
}
