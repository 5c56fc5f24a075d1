package de.landevex.apps.confluence.webhookgen.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shared sign-in check of the servlets.
 */
final class LoginHelper {

    private LoginHelper() {
    }

    /**
     * Returns the signed-in user. Without one, redirects to the login page, which returns to the
     * current URL afterwards, and returns null.
     */
    static UserProfile enforceLoggedIn(LoginUriProvider loginUriProvider, UserManager userManager,
            HttpServletRequest req, HttpServletResponse res) throws IOException {
        UserProfile user = userManager.getRemoteUser(req);
        if (user == null) {
            StringBuffer url = req.getRequestURL();
            if (req.getQueryString() != null) {
                url.append('?').append(req.getQueryString());
            }
            res.sendRedirect(loginUriProvider.getLoginUri(URI.create(url.toString())).toASCIIString());
        }
        return user;
    }
}
