// Stand-in host (jakarta web layer): the request this thread serves, for host API classes that need it
// (e.g. action support classes reading parameters).
package standin.host.jakarta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

public final class HostRequests {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

    private HostRequests() {
    }

    public static HttpServletRequest request() {
        return request.get();
    }

    public static HttpServletResponse response() {
        return response.get();
    }

    static void set(HttpServletRequest req, HttpServletResponse resp) {
        if (req == null) {
            request.remove();
            response.remove();
        } else {
            request.set(req);
            response.set(resp);
        }
    }
}
