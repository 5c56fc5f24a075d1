/*
 * Shows and captures a testing payload held by AoService. A POST reads the whole request body,
 * stores it through aoService.setTestingPayload and redirects to the testing page. A GET from a
 * logged-in user prints the stored payload, HTML-escaped, inside a pre block with a reload link.
 * The two handlers share state only through AoService.
 */
package de.landevex.apps.confluence.webhookgen.servlet;

import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.base.Preconditions;

import de.landevex.apps.confluence.webhookgen.ao.AoService;

import java.io.IOException;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Scanned
public final class TestServlet extends HttpServlet {

    private static final long serialVersionUID = -8173970881397644119L;
    private final AoService aoService;
 
    @ComponentImport
    private final UserManager userManager;
 
    @ComponentImport
    private final TemplateRenderer renderer;
 
    @ComponentImport
    private final LoginUriProvider loginUriProvider;
 
    @Inject
    public TestServlet(final AoService aoService, UserManager userManager,
                           TemplateRenderer renderer, LoginUriProvider loginUriProvider) {
        // Each dependency is null-checked here, so a missing component fails at construction
        // rather than on the first request.
        this.aoService = Preconditions.checkNotNull(aoService);
        this.userManager = Preconditions.checkNotNull(userManager);
        this.renderer = Preconditions.checkNotNull(renderer);
        this.loginUriProvider = Preconditions.checkNotNull(loginUriProvider);
    }
 
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        
        // A null result from LoginHelper.enforceLoggedIn is treated as no user, so the servlet
        // writes "forbidden" and returns before the payload is read.
        if (LoginHelper.enforceLoggedIn(loginUriProvider, userManager, req, res) == null) {
              res.getWriter().println("forbidden");
              return;
          }

        res.getWriter().println(
        		"<html><body><h1>Your Payload:</h1></br><a class=\"button\" href=\"javascript:window.location.reload();\">Reload...</a><pre>" + 
        escapeHtml(aoService.getTestingPayLoad())+
        "</pre></body></html>"
        		);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
    	// Body lines are rejoined with the server's line separator, so the original line endings
    	// are normalized, and an empty body is stored as an empty string.
    	String payLoad = req.getReader().lines().collect(Collectors.joining(System.lineSeparator()));
        if (payLoad!= null)
        		aoService.setTestingPayload(payLoad);
    	// The POST ends with a redirect to the testing page, built from the context path, so a
    	// reload repeats the GET and does not resubmit the body.
    	res.sendRedirect(req.getContextPath()+ "/plugins/servlet/webhookgen/testing");
 
	}

    // The stored payload is untrusted text, so it is escaped before being placed in the page
    private static String escapeHtml(String text) {
        // Null passes through, and the concatenation in doGet then prints the text "null".
        if (text == null) {
            return null;
        }
        // The ampersand must be replaced first, or the ampersands added by the later replacements
        // would be escaped again; for example "<a>" becomes "&lt;a&gt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
