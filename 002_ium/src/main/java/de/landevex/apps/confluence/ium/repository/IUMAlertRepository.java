/*
 * Stores and queries alert rows through Active Objects, and exposes the repository as a service
 * for other components. save turns a DTO into a column map and creates one row inside a
 * transaction. The getters filter on the ACTIVE flag plus an ADMIN or USER flag. The dismiss
 * methods reuse those getters and then clear ACTIVE on each row found. ACTIVE is the shared state:
 * once it is cleared, a row drops out of every active query.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.apps.confluence.ium.model.IUMAlert;
import de.landevex.apps.confluence.ium.model.IUMAlertDTO;

import jakarta.inject.Inject;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService({IUMAlertRepository.class})
@Component("IUMAlertRepository")
public class IUMAlertRepository
{

    private static final Logger logger = LoggerFactory.getLogger(IUMAlertRepository.class);
    
	@ComponentImport
    private final ActiveObjects ao;
	
	@Inject
    public IUMAlertRepository(ActiveObjects ao)
	{
        this.ao = ao;
    }
	
    public IUMAlert save(IUMAlertDTO alertDTO) {
    	   logger.debug("Called save for user {}",alertDTO.getUserName());
           // Keys are the entity's column names, not its property names, so renaming a DTO field
           // does not change the keys; the column names here must stay as they are.
           final Map<String, Object> values = new HashMap<String, Object>();
           values.put("ACTIVE", alertDTO.isActive());
           values.put("ADMIN", alertDTO.isAdmin());
           values.put("USER", alertDTO.isUser());
           values.put("USER_NAME", alertDTO.getUserName());
           values.put("MESSAGE", alertDTO.getMessage());
           values.put("TYPE", alertDTO.getType());
           IUMAlert response = ao.executeInTransaction(new TransactionCallback<IUMAlert>()
           {
               @Override
               public IUMAlert doInTransaction()
               {
            	   IUMAlert response = ao.create(IUMAlert.class, values);
                   return response;
               }
           });
           logger.debug("Successfully save for user {}",alertDTO.getUserName());
           return response;
       }

    public IUMAlert[] getActiveAlerts()
    {
        // Returns every active row whatever its ADMIN and USER flags are. When nothing matches,
        // the result is an empty array.
        final IUMAlert[] alerts = ao.find(IUMAlert.class, Query.select()
        		.where("ACTIVE = ?", true ));
        return alerts;
    }
    /**
     * Gets all non dismissed Admin alerts
     *
     * @return an array of non dismissed admin alerts
     */
    public IUMAlert[] getAdminActiveAlerts()
    {
        // A row with both ADMIN and USER set matches this query and getUserActiveAlerts alike.
        final IUMAlert[] alerts = ao.find(IUMAlert.class, Query.select()
        		.where("ACTIVE = ? AND ADMIN = ? ", true, true ));
        return alerts;
    }


    /**
     * Dismisses all active admin alerts
     *
     * @return the dismissed alerts
     */
    public IUMAlert[] dismissAdminActiveAlert()
    {
        // Dismissing such a shared row here also removes it from getUserActiveAlerts, because both
        // lists filter on the one ACTIVE column.
        IUMAlert[] alerts = getAdminActiveAlerts();
        if (alerts.length > 0) {
        	for (IUMAlert alert : alerts)
	        {
	                alert.setActive(false);
	                // Each row is written by its own save call. The returned array holds the same
	                // objects, which now have ACTIVE set to false.
	                alert.save();
	        }
        }
        return alerts;
    }

    /**
     * Gets all non dismissed user alerts
     *
     * @return an array of non dismissed user alerts
     */
    public IUMAlert[] getUserActiveAlerts()
    {
        final IUMAlert[] alerts = ao.find(IUMAlert.class, Query.select()
        		.where("ACTIVE = ?  AND USER = ? ", true , true));
        return alerts;
    }


    /**
     * Dismisses all active user alerts
     *
     * @return the dismissed alerts
     */
    public IUMAlert[] dismissUserActiveAlert()
    {
    	// This mirrors dismissAdminActiveAlert. Rows that also carry the ADMIN flag disappear from
    	// the admin list as well.
    	IUMAlert[] alerts = getUserActiveAlerts();
        if (alerts.length > 0) {
        	for (IUMAlert alert : alerts)
	        {
	                alert.setActive(false);
	                alert.save();
	        }
        }
        return alerts;
    }

    /**
     * Changes the alert active state.
     *
     * @param alertId The ID of the alert to update.
     */
    public void updateAlert(final int alertId, final boolean isActive)
    {
    	// An unknown id makes get return null, so the call does nothing and reports nothing.
    	// Passing isActive as true reactivates an alert that was dismissed.
    	IUMAlert  alert = ao.get(IUMAlert.class, Integer.valueOf(alertId));
        if (alert != null)
        {
        		alert.setActive(isActive);
	            alert.save();
        }
    }

    /**
     * Deletes this alert.
     *
     * @param alertId The ID of the alert to delete.
     */
    public void deleteAlert(final int alertId)
    {
		// Deleting an id that does not exist does nothing, and the caller is not told.
		IUMAlert  alert = ao.get(IUMAlert.class, Integer.valueOf(alertId));
		if (alert != null) {
			ao.delete(alert);
		}
    }


	
}
