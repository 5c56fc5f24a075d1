package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URI;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks an admin form post must pass before it changes anything. Each answers false (and logs
 * why) when the post is refused; the caller then sends the browser to the login page.
 */
public final class ServletHelper {
    private static final Logger LOG = LoggerFactory.getLogger(ServletHelper.class);

    private static final Pattern PARAMETER_NAME = Pattern.compile("[A-Za-z0-9_.\\-\\[\\]]+");
    private static final Pattern SCRIPT = Pattern.compile("<\\s*script|javascript:|<[^>]*\\son\\w+\\s*=",
            Pattern.CASE_INSENSITIVE);

    private ServletHelper() {
    }

    /** The signed-in user of the request is an administrator; the REST resources answer anyone else 403. */
    public static boolean isAdmin(UserManager userManager) {
        UserKey userKey = userManager.getRemoteUserKey();
        return userKey != null && userManager.isAdmin(userKey);
    }

    /** The form's "atl_token" must be the session's XSRF token. */
    public static boolean doCheckXsrfToken(XsrfTokenValidator xsrfTokenValidator, HttpServletRequest request,
                                           HttpServletResponse response) {
        boolean valid = xsrfTokenValidator.validateFormEncodedToken(request);
        if (!valid) {
            LOG.warn("Form post without a valid XSRF token: {}", request.getRequestURI());
        }
        return valid;
    }

    /**
     * The post must come from the host's own pages: an Origin header, when sent, names the base
     * URL's scheme, host and port; a Referer, when sent, starts with the base URL. One of them
     * must be there.
     */
    public static boolean doCheckOriginAndReferrer(String baseUrl, HttpServletRequest request,
                                                   HttpServletResponse response) {
        String origin = request.getHeader("Origin");
        String referer = request.getHeader("Referer");
        if (baseUrl == null || (origin == null && referer == null)) {
            LOG.warn("Form post without Origin and Referer: {}", request.getRequestURI());
            return false;
        }
        String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        if (origin != null && ("null".equals(origin) ? referer == null : !origin.equalsIgnoreCase(originOf(base)))) {
            LOG.warn("Form post from foreign origin {}", origin);
            return false;
        }
        if (referer != null && !(referer.equals(base) || referer.startsWith(base + "/") || referer.startsWith(base + "?"))) {
            LOG.warn("Form post from foreign referer {}", referer);
            return false;
        }
        return true;
    }

    /** Parameter names must be plain, and no value may carry script. */
    public static boolean doValidateInput(HttpServletRequest request, HttpServletResponse response) {
        for (Map.Entry<String, String[]> e : request.getParameterMap().entrySet()) {
            if (!PARAMETER_NAME.matcher(e.getKey()).matches()) {
                LOG.warn("Refused parameter name {}", e.getKey());
                return false;
            }
            for (String value : e.getValue()) {
                if (value != null && SCRIPT.matcher(value).find()) {
                    LOG.warn("Refused value of parameter {}", e.getKey());
                    return false;
                }
            }
        }
        return true;
    }

    private static String originOf(String baseUrl) {
        URI uri = URI.create(baseUrl);
        String origin = uri.getScheme().toLowerCase(Locale.ROOT) + "://" + uri.getHost();
        return uri.getPort() == -1 ? origin : origin + ":" + uri.getPort();
    }
}
