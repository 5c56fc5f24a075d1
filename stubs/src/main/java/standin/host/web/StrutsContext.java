// Stand-in host (javax web layer): Struts' ActionContext around host events published outside an action (logout).
package standin.host.web;

import javax.servlet.http.HttpServletRequest;

import com.opensymphony.xwork2.ActionContext;
import org.apache.struts2.ServletActionContext;

final class StrutsContext {
    private StrutsContext() {
    }

    static void setRequest(HttpServletRequest req) {
        ServletActionContext.setRequest(req);
    }

    static void clear() {
        ActionContext.setContext(null);
    }
}
