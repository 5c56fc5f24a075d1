/*
 * Stores webhook definitions as Active Objects rows and turns their payload text into Velocity
 * templates. The constructor sets up a private Velocity engine that loads templates from an
 * in-memory string repository. add writes a row and also registers the payload as a template under
 * the webhook's name, so getVelocityTemplate can later find it by that name. add and delete reload
 * the cached webhook list that all() returns. The testing payload is a separate static string and
 * is never stored in the database.
 */
package de.landevex.apps.confluence.webhookgen.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.velocity.Template;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.StringResourceLoader;
import org.apache.velocity.runtime.resource.util.StringResourceRepository;
import org.apache.velocity.util.introspection.SecureUberspector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
@Named
public class AoServiceImpl implements AoService {
	private static final Logger log = LoggerFactory.getLogger(AoServiceImpl.class);
	/**
	 * Static, so every instance shares one testing payload; it starts as the empty string until
	 * setTestingPayload is called.
	 */
	private static String payLoad="";

	@ComponentImport
	private final ActiveObjects ao;

	/**
	 * Null until all() first loads it; add and delete replace it with a fresh list, so all()
	 * reflects changes made through this instance.
	 */
	private List<WebHook2> theWebhookCache=null;
	private VelocityEngine engine;

	@Inject
	public AoServiceImpl(ActiveObjects ao) {

		// Fails at construction with NullPointerException when no ActiveObjects is injected.
		this.ao = Preconditions.checkNotNull(ao);
		
		// create the Velocity Engine
		engine = new VelocityEngine();
		// access to the application logging from Velocity
		engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS,"org.apache.velocity.runtime.log.Log4JLogChute" );
		engine.setProperty("runtime.log.logsystem.log4j.logger", org.slf4j.Logger.class.getName());
		// template inserted via a string
		engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "string");
		engine.addProperty("string.resource.loader.class", StringResourceLoader.class.getName());
		// With a non-static repository, Velocity keeps it as an application attribute of this
		// engine, which is where createDynamicVMTemplate looks it up.
		engine.addProperty("string.resource.loader.repository.static", "false");
		// keep templates away from class loading, reflection and process execution
		engine.setProperty(RuntimeConstants.UBERSPECT_CLASSNAME, SecureUberspector.class.getName());
		try
		{
			engine.init();
		}
		catch( Exception e )
		{
			// An init failure is only logged, so the constructor still returns an instance.
			log.error("Velocity engine initialisation failed", e);
		}
		
	}
 
	/**
	 * Tries the template already known under name first; if that lookup throws or yields nothing,
	 * registers theTemplate under name and loads it. Returns null when both attempts fail, with no
	 * logging here.
	 */
	@Override
	public Template getVelocityTemplate(String name, String theTemplate){

		try {
			Template res = engine.getTemplate( name );
			if(res!=null)return res;
		}catch(Exception ex) {	
		}
		try {
			return createDynamicVMTemplate(name, theTemplate);
		} catch(ResourceNotFoundException rnfe) {
		} catch(ParseErrorException pee) {
		} catch(Exception e) {
		}
		return null;
	}

	// Removing some dangerous parts.
	String hardenTemplate(String theTemplate) {
		// Deletes the literal text, for example "$class.forName" becomes ".forName" and
		// "x.getRuntime().exec(cmd)" becomes "x(cmd)".
		theTemplate = theTemplate.replaceAll("\\$session","").replaceAll("\\$class","");
		theTemplate = theTemplate.replaceAll("\\.getRuntime\\(\\)","").replaceAll("\\.exec\\(","");
		return theTemplate;
	}
	
	Template createDynamicVMTemplate(String name, String theTemplate) {
		
		try {
			
			// Prepare the dynamic template
			StringResourceRepository repo = ( StringResourceRepository )engine.getApplicationAttribute( StringResourceLoader.REPOSITORY_NAME_DEFAULT );
			// Putting under an existing name replaces the stored text for that name.
			repo.putStringResource(name, hardenTemplate(theTemplate));
			
			// now get the template
			Template template = engine.getTemplate(name);
			
			return template;
			
		}catch(Exception e) {
			// Any failure is logged at warn level and the method returns null.
			log.warn("ERROR "+e.getMessage());
		}

		return null;
	}

	@Override
	public WebHook2 add(
			String ID,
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
			String currentUsername) {

		WebHook2 webHook = null;

		// "-1" always creates a new row. Any other ID must parse as an int or Integer.parseInt
		// throws NumberFormatException. An ID that matches no row also creates a new row, which
		// gets a newly generated ID rather than the one passed in.
		if( "-1".equals(ID) ){
			webHook = ao.create(WebHook2.class);
		}else{
			WebHook2[] webHooks = ao.find(WebHook2.class, Query.select().where("ID = ?", Integer.parseInt(ID)));
			if(webHooks.length>=1) {
				webHook=webHooks[0];
			}else {
				webHook = ao.create(WebHook2.class);
			}
		}
		
		webHook.setDescription(description);
		webHook.setName(name);
		webHook.setPayload(payLoad);
		webHook.setSpaceKeys(spaceKeys);
		webHook.setWebHookUrl(url);
		webHook.setEvents(events);
		webHook.setEventsStr(eventsStr);
		webHook.setAuthname(authName);
		webHook.setAuthpass(authPass);
		webHook.setEnabled(enabled);
		webHook.setViewRestriction(viewRestriction);
		webHook.setUser(currentUsername);
		
		// The returned template is discarded; the call only registers the payload under the
		// webhook name for later getVelocityTemplate lookups.
		createDynamicVMTemplate(name,payLoad);
		
		Timestamp now =  new Timestamp(System.currentTimeMillis());
		webHook.setUpdated(now);
		
		// The setters change the entity only in memory, and save writes them to the database; the
		// list is reloaded afterwards so all() includes the change.
		webHook.save();
		theWebhookCache=refresh();
		return webHook;
	};
	
	@Override
	public boolean delete(String ID){
		
		WebHook2[] toDelete = ao.find(WebHook2.class, Query.select().where("ID = ?", Integer.parseInt(ID)));
		// Deletes only when exactly one row matches; otherwise nothing is removed and false is
		// returned.
		if(toDelete.length==1) {
			ao.delete(toDelete);
			theWebhookCache=refresh();
			return true;
		}
		return false;
	}
	
	/**
	 * Queries every WebHook2 row each time it is called, without using the cache.
	 */
	public List<WebHook2> refresh() {
		return Lists.newArrayList(ao.find(WebHook2.class));
	}
	
	@Override
	public List<WebHook2> all() {
		if(theWebhookCache==null) {
			theWebhookCache = refresh();
		}
		return theWebhookCache;
	}
	
	@Override
	public WebHook2 getById(String ID) {
		
			WebHook2 res[] = ao.find(WebHook2.class, Query.select().where("ID = ?", Integer.parseInt(ID)));
			// A missing ID yields null; a non-numeric ID throws NumberFormatException.
			if(res.length==1) {
				return res[0];
			}else {
				return null;
			}
			
	}

	@Override
	public void setTestingPayload(String payLoad) {
		AoServiceImpl.payLoad=payLoad;
	}
	
	@Override
	public String getTestingPayLoad() {
		return payLoad;
	}
}
