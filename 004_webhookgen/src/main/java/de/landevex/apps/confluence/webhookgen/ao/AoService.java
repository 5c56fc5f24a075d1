/*
 * Declares the webhook storage operations: saving, listing, looking up and deleting webhooks,
 * holding one shared testing payload, and getting Velocity templates for payloads.
 */
package de.landevex.apps.confluence.webhookgen.ao;

import com.atlassian.activeobjects.tx.Transactional;

import java.util.List;

import org.apache.velocity.Template;

@Transactional
public interface AoService {

	public WebHook2 add(
			String id,
			String name,
			String description,
			String spaceKeys,
			String payLoad,
			String url,
			long events,
			String eventsStr,
			String authPass,
			String authName,
			boolean enabled,
			boolean viewRestriction,
			String currentUsername);

	public List<WebHook2> all();
	public WebHook2 getById(String ID);

	public void setTestingPayload(String theTemplate);
	public String getTestingPayLoad();
	
	public boolean delete(String ID);
	
	public Template getVelocityTemplate(String name,String theTemplate);
}
