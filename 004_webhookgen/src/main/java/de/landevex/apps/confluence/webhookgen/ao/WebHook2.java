/*
 * Defines the Active Objects entity for one webhook. Each getter and setter pair maps to a column,
 * and Entity supplies the integer ID that AoServiceImpl queries with "ID = ?". @Preload makes
 * Active Objects fetch all of these columns when rows are loaded, instead of loading each column
 * lazily on first access.
 */
package de.landevex.apps.confluence.webhookgen.ao;

import java.sql.Timestamp;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

@Preload
public interface WebHook2 extends Entity {
	
	public void setName(String name);
    public String getName();
    
    public String getDescription();
    public void setDescription(String description);
    
    public String getPayload();
    
    /**
     * Without a length limit the payload gets a large text column, so long templates are not cut
     * to the default string length.
     */
    @StringLength(StringLength.UNLIMITED)	
    public void setPayload(String payload);
    
    public String getSpaceKeys();
    public void setSpaceKeys(String spaceKeys);

    public String getWebHookUrl();
    public void setWebHookUrl(String url);
    
    /**
     * The value is written as a Timestamp through setUpdated but read back here as a String.
     */
    public String getUpdated();
    public void setUpdated(Timestamp updated);
    
    public long getEvents();
    public void setEvents(long events);

    public String getEventsStr();
    public void setEventsStr(String eventsStr);

    public String getAuthpass();
    public void setAuthpass(String authpass);
    
    public String getAuthname();
    public void setAuthname(String authname);
    
    public void setEnabled(boolean enabled);
    public boolean getEnabled();

    public void setViewRestriction(boolean viewRestriction);
    public boolean getViewRestriction();
    
    public void setUser(String user);
    public String getUser();

}
