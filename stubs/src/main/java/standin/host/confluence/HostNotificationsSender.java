// Stand-in host service: Confluence notification mails, rendered from the host's mail templates into the outbox.
package standin.host.confluence;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.mail.notification.Notification;
import com.atlassian.confluence.mail.notification.NotificationsSender;
import com.atlassian.confluence.mail.notification.listeners.NotificationData;
import com.atlassian.confluence.user.ConfluenceUser;
import standin.host.Host;
import standin.host.HostVelocity;
import standin.host.services.Outbox;

import javax.inject.Inject;
import javax.inject.Named;
import java.util.HashMap;
import java.util.Map;

/** Bean "notificationsSender": one mail per call to the receiver's address, the body from standin/templates/mail/<template>. */
@Named("notificationsSender")
public class HostNotificationsSender implements NotificationsSender {
    private final Host host;
    private final Outbox outbox;

    @Inject
    public HostNotificationsSender(Host host, Outbox outbox) {
        this.host = host;
        this.outbox = outbox;
    }

    public void sendNotification(Notification notification, NotificationData data, ConversionContext conversionContext) {
        ConfluenceUser receiver = notification.getReceiver();
        if (receiver == null || !data.doNotify()) {
            return;
        }
        Map<String, Object> context = new HashMap<>(data.getCommonContext().getMap());
        context.put("receiver", receiver);
        context.put("subject", data.getSubject());
        context.put("baseurl", host.getBaseUrl());
        String body = HostVelocity.render("standin/templates/mail/" + data.getTemplateName(), context);
        String to = receiver.getEmail() == null ? receiver.getName() : receiver.getEmail();
        // Confluence's own sender queues the mail for its mail server; this stub only renders the
        // body and writes it to the host's outbox.
        outbox.write("mail", to, data.getSubject(), body);
    }
}
