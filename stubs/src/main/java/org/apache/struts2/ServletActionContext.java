// Stand-in for the host's API: only the members the plug-ins call.
package org.apache.struts2;

import com.opensymphony.xwork2.ActionContext;

import javax.servlet.http.HttpServletRequest;

/** The servlet request of the current action context. */
public class ServletActionContext {
    public static final String HTTP_REQUEST = "com.opensymphony.xwork2.dispatcher.HttpServletRequest";

    public static HttpServletRequest getRequest() {
        ActionContext context = ActionContext.getContext();
        return context == null ? null : (HttpServletRequest) context.get(HTTP_REQUEST);
    }

    /** Binds the request to this thread's action context, creating the context if needed. */
    public static void setRequest(HttpServletRequest request) {
        if (ActionContext.getContext() == null) {
            ActionContext.setContext(new ActionContext());
        }
        ActionContext.getContext().put(HTTP_REQUEST, request);
    }
}
