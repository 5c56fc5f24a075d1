// Stand-in host service: bean "mailServerManager", the host's mail server, which is the outbox.
package standin.host.confluence;

import javax.inject.Named;

@Named("mailServerManager")
public class HostMailServerManager {
    /** Mails go to the outbox (/host/outbox), so a default SMTP server is always there. */
    public boolean isDefaultSmtpMailServerDefined() {
        return true;
    }
}
