// Stand-in host: the web layer (javax: standin.host.web.JettyWeb). Chosen by the setting "web".
package standin.host;

public interface HostWeb {
    /** Binds the port (0 = a free one) and returns it; nothing is served yet. */
    int open(Host host) throws Exception;

    /** Joins the plug-in's web modules and starts serving. */
    void start(Host host) throws Exception;

    void stop() throws Exception;
}
