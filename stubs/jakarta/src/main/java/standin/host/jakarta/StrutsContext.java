// Stand-in host (jakarta web layer): no Struts ActionContext here (the host's Struts takes javax requests only).
package standin.host.jakarta;

import jakarta.servlet.http.HttpServletRequest;

final class StrutsContext {
    private StrutsContext() {
    }

    static void setRequest(HttpServletRequest req) {
    }

    static void clear() {
    }
}
