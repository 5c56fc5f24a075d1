// Stand-in host service: what the product's mentions plug-in does on a ConfluenceMentionEvent, a mention mail to the
// mentioned user (into the outbox).
package standin.host.confluence;

import com.atlassian.confluence.plugins.mentions.api.ConfluenceMentionEvent;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import javax.inject.Inject;
import javax.inject.Named;

import standin.host.services.Outbox;

@Named
public class HostMentionMails {
    private final Outbox outbox;

    @Inject
    public HostMentionMails(EventPublisher eventPublisher, Outbox outbox) {
        this.outbox = outbox;
        eventPublisher.register(this);
    }

    @EventListener
    public void onMention(ConfluenceMentionEvent event) {
        if (event.getMentionedUserProfile() == null || event.getMentionedUserProfile().getEmail() == null) {
            return;
        }
        String author = event.getMentionAuthor() == null ? "Someone" : event.getMentionAuthor().getName();
        String title = event.getContent() == null ? "" : event.getContent().getTitle();
        outbox.write("mail", event.getMentionedUserProfile().getEmail(), author + " mentioned you on \"" + title + "\"",
                event.getMentionHtml() == null ? title : event.getMentionHtml());
    }
}
