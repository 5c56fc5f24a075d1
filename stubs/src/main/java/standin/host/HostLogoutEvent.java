// Stand-in host: hook for the product's logout event. A host service implementing this is asked for the
// event object to publish when a user signs out at /logout (none registered: nothing is published).
package standin.host;

public interface HostLogoutEvent {
    Object create(String userName);
}
