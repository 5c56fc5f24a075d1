/*
 * Serves the JSON data behind monthly charts and two admin actions on the audit data. Each GET
 * endpoint reads the `year` and `month` request parameters and turns them into a
 * first-day/last-day interval. It queries the chart repository or the license analytical service
 * for that interval and returns the rows in a map, together with fixed English labels, the number
 * of days and the month name. The two POST endpoints first require an admin through
 * `ServletHelper.isAdmin`. One switches the stored audit status and reports it back; the other
 * truncates the repository table.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.ium.analytical.ChartRepository;
import de.landevex.apps.confluence.ium.analytical.CounterActionDTO;
import de.landevex.apps.confluence.ium.analytical.LicenseAnalyticalService;
import de.landevex.apps.confluence.ium.analytical.LicenseTierDTO;
import de.landevex.apps.confluence.ium.analytical.model.AuditRequest;
import de.landevex.apps.confluence.ium.analytical.model.UserPeak;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.DateUtil;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/charts")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RestChartsData {
	
	private static final Logger LOG = LoggerFactory.getLogger(RestChartsData.class);
	
	private final LicenseAnalyticalService licenseAnalyticalService;
	
	private final ChartRepository chartRepository;

	/**
	 * Used only by the admin checks of the two POST endpoints; the GET endpoints do not consult
	 * it.
	 */
	@ComponentImport
	private final UserManager userManager;

	@Inject
    public RestChartsData( LicenseAnalyticalService licenseAnalyticalService, ChartRepository chartRepository, UserManager userManager) {
        this.licenseAnalyticalService = licenseAnalyticalService;
        this.chartRepository = chartRepository;
        this.userManager = userManager;
    }
	
	/**
	 * Returns user peaks for one calendar month, plus the labels, title and export file name the
	 * chart needs.
	 */
	@GET
	@Path("/userpeak")
	public Response userpeak(@Context HttpServletRequest req) {
    	
    	// get the parameters
		String strYear  = req.getParameter("year");
		String strMonth  = req.getParameter("month");

		// Both values go through `ParseUtil.safeParseInt` instead of `Integer.parseInt`, so a
		// missing or non-numeric parameter is handed to that helper rather than thrown here.
		int year = ParseUtil.safeParseInt(strYear);
		int month = ParseUtil.safeParseInt(strMonth);
		
		// The first and last day of the same month bound every query in this method, so all
		// returned series cover the same interval.
		Date startDate = DateUtil.getFirstDayOfMonth(year, month);
		Date endDate = DateUtil.getLastDayOfMonth(year, month);
		
		List<UserPeak> userPeaks = this.chartRepository.userPeaksForInterval(startDate, endDate);
		
		Map<String, Object> params = new HashMap<>();
		params.put("userPeaks", userPeaks);
		
		params.put("chartLabel", "User peak and Queue display");
		params.put("userPeakLabel", "User Peak");
		params.put("userBannerLabel", "Queue");
		// Computed from the same parsed year and month as the interval, so the day count matches
		// the queried range.
		params.put("days", DateUtil.getDaysInMonth(year, month));
		params.put("month", DateUtil.getMonthName(month));
	    params.put("chartTitle", "User peak and Queue display");
	    params.put("chartFileNameTitle", "user-peak");
				
        return Response.ok(params).build();
    }
	
	/**
	 * Combines license tiers and user peaks for one month, so a single chart can plot both series
	 * over the same days.
	 */
	@GET
	@Path("/licenses")
	public Response licenses(@Context HttpServletRequest req) {
    	
    	// get the parameters
		String strYear  = req.getParameter("year");
		String strMonth  = req.getParameter("month");

		int year = ParseUtil.safeParseInt(strYear);
		int month = ParseUtil.safeParseInt(strMonth);
		
		Date startDate = DateUtil.getFirstDayOfMonth(year, month);
		Date endDate = DateUtil.getLastDayOfMonth(year, month);
		
		// The DTOs in this list are modified in place by the loop below before they are put into
		// the response.
		List<LicenseTierDTO> licenseTierList = this.licenseAnalyticalService.getLicenseTierByInterval(startDate, endDate);
		
		licenseTierList.forEach(licenseTierDTO -> {
			// A negative Confluence license tier is replaced by `Constants.SERVICE_SEATS`. For
			// example, a row holding -1 is sent with that constant instead; zero and positive
			// values pass through unchanged.
			if (licenseTierDTO.getConfluenceLicenseTier().intValue() < 0) {
				licenseTierDTO.setConfluenceLicenseTier(Constants.SERVICE_SEATS);
			}
		});
		
		// Queried separately but with the identical start and end dates, so the peak series lines
		// up with the license tiers.
		List<UserPeak> userPeaks = this.chartRepository.userPeaksForInterval(startDate, endDate);
		
		Map<String, Object> params = new HashMap<>();
		params.put("licenseTiers", licenseTierList);
		params.put("userPeaks", userPeaks);

		
		params.put("chartLabel", "User and Licenses");
		params.put("iumTotalUsersLabel", "Total Users");
		params.put("confluenceUserTierLabel", "Users with fix license");
		params.put("iumUserTierLabel", "IUM Users");
		params.put("confluenceLicenseTierLabel", "Confluence license tier");
		params.put("iumLicenseTierLabel", "IUM Shared license");
		params.put("userPeakLabel", "User Peak");
		params.put("days", DateUtil.getDaysInMonth(year, month));
		params.put("month", DateUtil.getMonthName(month));
	    params.put("chartTitle", "User and Licenses");
	    params.put("chartFileNameTitle", "ium-confluence-user-and-licenses");
				
        return Response.ok(params).build();
    }
	
	@GET
	@Path("/revocation")
	public Response revocation(@Context HttpServletRequest req) {
    	
    	// get the parameters
		String strYear  = req.getParameter("year");
		String strMonth  = req.getParameter("month");

		int year = ParseUtil.safeParseInt(strYear);
		int month = ParseUtil.safeParseInt(strMonth);
		
		Date startDate = DateUtil.getFirstDayOfMonth(year, month);
		Date endDate = DateUtil.getLastDayOfMonth(year, month);
		
		// Counter actions for the month; one list feeds every series named by the removal and
		// assignment labels below.
		List<CounterActionDTO> counterActionList = this.licenseAnalyticalService.getCounterActionByInterval(startDate, endDate);
		
		Map<String, Object> params = new HashMap<>();
		params.put("counterActions", counterActionList);
		
		params.put("chartLabel", "IUM License and Revocation");
		params.put("iumLicenseLabel", "Licenses assigned by IUM");
		params.put("totalUsersRemovedLabel", "Total Number of users removed by IUM");
		params.put("logoutUserLabel", "by IUM user logout");
		params.put("licenseRequestLabel", "by another IUM user");
		params.put("autoRemovalUserLabel", "by auto removal");
		params.put("groupRemovalUserLabel", "by group level removal");
		params.put("days", DateUtil.getDaysInMonth(year, month));
		params.put("month", DateUtil.getMonthName(month));
	    params.put("chartTitle", "IUM License and Revocation");
	    params.put("chartFileNameTitle", "ium-confluence-statistics");
				
        return Response.ok(params).build();
    }
	
	@GET
	@Path("/userpeak2")
	public Response userpeak2(@Context HttpServletRequest req) {
    	
    	// get the parameters
		String strYear  = req.getParameter("year");
		String strMonth  = req.getParameter("month");

		int year = ParseUtil.safeParseInt(strYear);
		int month = ParseUtil.safeParseInt(strMonth);
		
		Date startDate = DateUtil.getFirstDayOfMonth(year, month);
		Date endDate = DateUtil.getLastDayOfMonth(year, month);
		
		// Identical to `userpeak`, including labels and file name, except that the data comes from
		// `userPeaksForInterval2`.
		List<UserPeak> userPeaks = this.chartRepository.userPeaksForInterval2(startDate, endDate);
		
		Map<String, Object> params = new HashMap<>();
		params.put("userPeaks", userPeaks);
		
		params.put("chartLabel", "User peak and Queue display");
		params.put("userPeakLabel", "User Peak");
		params.put("userBannerLabel", "Queue");
		params.put("days", DateUtil.getDaysInMonth(year, month));
		params.put("month", DateUtil.getMonthName(month));
	    params.put("chartTitle", "User peak and Queue display");
	    params.put("chartFileNameTitle", "user-peak");
				
        return Response.ok(params).build();
    }
	
	@POST
	@Path("/auditstatus")
	public Response updateAuditStatus(@Context HttpServletRequest req, AuditRequest auditRequest) {
		
		// Non-admins get 403 before the request body is examined, so nothing is written.
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// A missing body skips the write; the endpoint then only reports the status already
		// stored.
		if (auditRequest != null) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(auditRequest.toString());
			}
			// The flag is stored as the string "true" or "false", not as a boolean.
			DAO.updateAuditStatus(auditRequest.isAuditStatus() ? "true" : "false");
		}
		
		Map<String, Boolean> params = new HashMap<>();
		// The status is read back from `DAO` after the write, so the response shows what is now
		// stored rather than echoing the request.
		params.put("auditRequest", DAO.getAuditStatus());
				
        return Response.ok(params).build();
    }
	
	@POST
	@Path("/dropaudit")
	public Response dropAuditData(@Context HttpServletRequest req) {
		
		if (!ServletHelper.isAdmin(userManager)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		// The boolean returned by `truncateTable` is passed through unchanged as the `drop` value
		// of the response.
		boolean retVal = this.chartRepository.truncateTable();
		
		Map<String, Boolean> params = new HashMap<>();
		params.put("drop", retVal);
				
        return Response.ok(params).build();
    }
}
