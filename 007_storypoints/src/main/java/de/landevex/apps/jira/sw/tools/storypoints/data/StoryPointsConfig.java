/*
 * JAXB bean with three string properties, returned by the REST resource. The no-argument
 * constructor, which JAXB needs to create instances, delegates with an empty reference, so only
 * confirmMessage and sideLicense start out null.
 */
package de.landevex.apps.jira.sw.tools.storypoints.data;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB bean used for the REST service.
 */
@XmlRootElement(name = "storypoints")
public class StoryPointsConfig {
	
	@XmlElement
	private String confirmMessage;
	
	@XmlElement
	private String customFieldReference;
    
    @XmlElement
    private String sideLicense;
    
    public void setConfirmMessage(String confirmMessage) {
		this.confirmMessage = confirmMessage;
	}
    
    /**
     * Constructor to instantiate a new configuration setup
     */
    public StoryPointsConfig() {
    	this("");
    }
    
    public StoryPointsConfig(String customFieldReference) {
    	this.customFieldReference = customFieldReference;
    }

    public String getSideLicense() {
		return sideLicense;
	}
    
    public void setSideLicense(String sideLicense) {
		this.sideLicense = sideLicense;
	}
    
    public String getCustomFieldReference() {
		return customFieldReference;
	}
    
    public void setCustomFieldReference(String customFieldReference) {
		this.customFieldReference = customFieldReference;
	}
}
