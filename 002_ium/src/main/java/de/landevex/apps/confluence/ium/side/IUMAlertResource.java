/*
 * REST resource under /ium-alert that gives Confluence administrators the plugin's admin alerts as
 * JSON. Both endpoints take the user bound to the current request thread and return an empty
 * object for anonymous or non-admin callers. Otherwise they turn the alert entities into DTOs,
 * group them by type and send one message per type under "messages". The GET endpoint only reads
 * the active alerts; the POST endpoint asks the repository to dismiss the active alert and reports
 * the alerts it returns in the same form.
 */
package de.landevex.apps.confluence.ium.side;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.ium.model.IUMAlert;
import de.landevex.apps.confluence.ium.model.IUMAlertDTO;
import de.landevex.apps.confluence.ium.repository.IUMAlertRepository;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Path("/ium-alert")
@Component
public class IUMAlertResource {
    @ComponentImport
    private final UserManager userManager;
    private final IUMAlertRepository iumAlertRepository;
    private final HelperTrialProcessing helperTrialProcessing;
    
    public IUMAlertResource(
            UserManager userManager, 
            IUMAlertRepository iumAlertRepository,
            HelperTrialProcessing helperTrialProcessing
    ) {
        this.userManager = userManager;
        this.iumAlertRepository = iumAlertRepository;
        this.helperTrialProcessing = helperTrialProcessing;
    }
    
    @GET
    @Path("/alerts")
    @Produces({MediaType.APPLICATION_JSON})
    public Response getAdminAlert() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Map<String, Object> map = new HashMap<>();
        if (user != null && isUserAdmin(user)) {
            IUMAlert[] alerts = iumAlertRepository.getAdminActiveAlerts();
            // With no active alerts the response is an empty object without a "messages" key, the
            // same as for non-admins.
            if (alerts!= null && alerts.length > 0) {
                // Grouping collapses repeated types: alerts of types 1, 1 and 2 give two lists,
                // and only the first DTO of each becomes a message. The order of types isn't
                // fixed, because groupingBy collects into a HashMap by default.
                Map<Integer, List<IUMAlertDTO>> mapAlerts =  Arrays.stream(alerts)
                    .map(IUMAlertDTO::fromAO)
                    .collect(
                        Collectors.groupingBy(IUMAlertDTO::getType)
                    );

                List<String> messages = new ArrayList<>();
                for (Integer key: mapAlerts.keySet()) {
                    List<IUMAlertDTO> values = mapAlerts.get(key);
                    Optional<IUMAlertDTO> alert = values.stream().findFirst();
                    if (alert.isPresent()) {
                        messages.add(alert.get().getMessage());
                    }
                }
                map.put("messages", messages);
                return Response.ok(map).build();
            }
        } 
        return Response.ok(map).build();
    }
    
    @POST
    @Path("/dismiss")
    @Produces({MediaType.APPLICATION_JSON})
    public Response dismissAdminAlert() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        Map<String, Object> map = new HashMap<>();
        if (user != null && isUserAdmin(user)) {
            // The array the repository returns after dismissing is reported with the same
            // one-message-per-type rule as getAdminAlert.
            IUMAlert[] alerts = iumAlertRepository.dismissAdminActiveAlert();            
            if (alerts!= null && alerts.length > 0) {
                Map<Integer, List<IUMAlertDTO>> mapAlerts =  Arrays.stream(alerts)
                    .map(IUMAlertDTO::fromAO)
                    .collect(
                        Collectors.groupingBy(IUMAlertDTO::getType)
                    );

                List<String> messages = new ArrayList<>();
                for (Integer key: mapAlerts.keySet()) {
                    List<IUMAlertDTO> values = mapAlerts.get(key);
                    Optional<IUMAlertDTO> alert = values.stream().findFirst();
                    if (alert.isPresent()) {
                        messages.add(alert.get().getMessage());
                    }
                }                
                map.put("messages", messages);
                return Response.ok(map).build();            
            }
        } 
        return Response.ok(map).build();
    }   
    
    private boolean isUserAdmin(ConfluenceUser user) {
        // Admin means membership in the group named confluence-administrators, checked by user
        // key; no other group counts.
        return userManager.isUserInGroup(user.getKey(), "confluence-administrators");
    }
}
