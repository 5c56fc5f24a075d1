/*
 * Jackson-serialized holder for a pivot result: two text fields, a type string and nested counts.
 * Field visibility ANY lets Jackson read and write the private fields directly, and each field
 * also carries JsonProperty, so the JSON form does not depend on the getters and setters.
 */
package de.landevex.apps.confluence.logViewer.log;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PivotData
{
    @JsonProperty
    private String bothAccess;
    @JsonProperty
    private String onlyAccess;
    @JsonProperty
    private String type;
    /**
     * Outer keys are strings and inner keys integers, each leading to a RoleCounts pair; the map
     * is stored as given, not copied.
     */
    @JsonProperty
    private Map<String, Map<Integer, RoleCounts>> data;

    public PivotData()
    {
    }

    public PivotData(String bothAccess, String onlyAccess, String type, Map<String, Map<Integer, RoleCounts>> data)
    {
        this.bothAccess = bothAccess;
        this.onlyAccess = onlyAccess;
        this.type = type;
        this.data = data;
    }

    public String getBothAccess()
    {
        return bothAccess;
    }

    public void setBothAccess(String bothAccess)
    {
        this.bothAccess = bothAccess;
    }

    public String getOnlyAccess()
    {
        return onlyAccess;
    }

    public void setOnlyAccess(String onlyAccess)
    {
        this.onlyAccess = onlyAccess;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Map<String, Map<Integer, RoleCounts>> getData()
    {
        return data;
    }

    public void setData(Map<String, Map<Integer, RoleCounts>> data)
    {
        this.data = data;
    }
}
