/*
 * Admin-only chart data built from a combined CSV of user activity whose path is stored under
 * SYNC_COMBINE_FILES. charts loads that file through LogsAnalyser, pivots it by date and hour into
 * distinct-user counts, attaches localized labels and returns JSON; startJob, getStatus and
 * cleanupJob instead hand the file to CsvJobService and let a client follow the job by its id.
 * Dates sort by a comparator that tries several text formats.
 */
package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import de.landevex.apps.confluence.logViewer.config.DAO;
import de.landevex.apps.confluence.logViewer.log.LogStat;
import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.log.PivotData;
import de.landevex.apps.confluence.logViewer.log.RoleCounts;
import de.landevex.apps.confluence.logViewer.service.CsvJobService;
import de.landevex.apps.confluence.logViewer.service.JobStatus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/charts")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class RestChartsData {


	private static final Logger LOG = LoggerFactory.getLogger(RestChartsData.class);
	// Times must be exactly HH:mm:ss; any other shape makes the hour grouping throw
	// DateTimeParseException, which charts turns into a 500 response.
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
	// Role filters: both flags, the Confluence flag, or the IUM flag without the Confluence flag,
	// so the last two never overlap.
	private static final Predicate<LogStat> PREDICATE_BOTH = logStat -> logStat.confluenceRole && logStat.iumRole;
	private static final Predicate<LogStat> PREDICATE_CONFLUENCE = logStat -> logStat.confluenceRole;
	private static final Predicate<LogStat> PREDICATE_IUM = logStat -> !logStat.confluenceRole && logStat.iumRole;

	@ComponentImport
	private final I18NBeanFactory i18nBeanFactory;

	private I18NBean i18nBean;

	@ComponentImport
	private final WebSudoManager webSudoManager;

	@ComponentImport
	private final UserManager userManager;

	private final CsvJobService jobService;

	private final LogsAnalyser logsAnalyser;

	private final DAO dao;


	@Inject
	public RestChartsData(final I18NBeanFactory i18nBeanFactory, CsvJobService jobService,
			LogsAnalyser logsAnalyser,
			DAO dao, final WebSudoManager webSudoManager, final UserManager userManager) {
		this.jobService = jobService;
		this.logsAnalyser = logsAnalyser;
		this.dao = dao;
		this.i18nBeanFactory = i18nBeanFactory;
		// The bean is fetched once here and reused for every request's labels.
		this.i18nBean = this.i18nBeanFactory.getI18NBean();
		this.webSudoManager = webSudoManager;
		this.userManager = userManager;
	}

	@GET
	@Path("/")
	public Response charts(@Context HttpServletRequest req) {
		if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			// The type is fixed, so labels come from addConfluenceLabels and the pivot reports
			// "confluence".
			String type = "confluence";
			String resultsPath = dao.getValue("SYNC_COMBINE_FILES");
			
			LOG.info("resultsPath:"+resultsPath);
			
			// The path comes straight from the DAO; with no stored value, new File(null) throws
			// and the catch below answers 500.
			LogStats ls= logsAnalyser.loadFromCSV(new File(resultsPath));
			Map<String, Map<Integer, RoleCounts>> daysUsersPerHours = createPivot(ls,"confluence");

			PivotData pivotData = new PivotData();
			Map<String, String> context = new HashMap<>();

			if (!"confluence".equalsIgnoreCase(type)) {
				addIUMLabels(pivotData);
			} else {
				addConfluenceLabels(pivotData);
			}

			pivotData.setType(type);
			pivotData.setData(daysUsersPerHours);

			// Field visibility ANY writes PivotData's fields without getters, and disabling
			// FAIL_ON_EMPTY_BEANS keeps objects without visible properties from aborting
			// serialization; the finished JSON string is the entity.
			ObjectMapper objectMapper = new ObjectMapper(JsonFactory.builder().build());
			objectMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
			objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
			String dtoAsString = objectMapper.writeValueAsString(pivotData);

			return Response.ok(dtoAsString).build();
		} catch (Exception e) {
			LOG.error("Exception:"+e.getMessage(), e);
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
					.entity("Error reading file: " + e.getMessage()).build();
		}
	}

	// Both label helpers set the same "both" text and differ only in the key used for the
	// single-role label.
	private void addConfluenceLabels(PivotData pivotData) {
		pivotData.setBothAccess(i18nBean.getText("logger.both.access"));
		pivotData.setOnlyAccess(i18nBean.getText("logger.jira.access"));
	}

	private void addIUMLabels(PivotData pivotData) {
		pivotData.setBothAccess(i18nBean.getText("logger.both.access"));
		pivotData.setOnlyAccess(i18nBean.getText("logger.jsm.access"));
	}

	private void addConfluenceLabels(Map<String, String> context) {
		context.put("bothAccess", i18nBean.getText("logger.both.access"));
		context.put("onlyAccess", i18nBean.getText("logger.jira.access"));
	}

	private void addIUMLabels(Map<String, String> context) {
		context.put("bothAccess", i18nBean.getText("logger.both.access"));
		context.put("onlyAccess", i18nBean.getText("logger.jsm.access"));
	}


	// Builds date, then hour, then RoleCounts; each cell counts distinct users with the Confluence
	// flag, second count fixed at 0. Example: user a at 08:10 and 08:50 plus user b at 08:20
	// without the flag give hour 8 the counts (1, 0).
	public static Map<String, Map<Integer, RoleCounts>> createPivot(LogStats logStatistics,String type) {
	    
		// Date keys compare by parsed date, so two spellings of one day share an entry, and all
		// unparseable strings fall back to today and join today's entry.
		Map<String, Map<Integer, RoleCounts>> retVal = logStatistics.logStats.stream()
	            .collect(Collectors.groupingBy(
	                    LogStat::getDate, 
	                    () -> new TreeMap<>(withComparatorLocalDate),
	                    Collectors.groupingBy(
	                            logStat -> LocalTime.parse(logStat.time, TIME_FORMATTER).getHour(),
	                            Collectors.collectingAndThen(
	                                    Collectors.toList(), 
	                                    list -> {
	                                    	long role1Count = list.stream().filter(PREDICATE_CONFLUENCE)
	                                                              .map(LogStat::getUser).distinct().count();
	                                        
	                                        return new RoleCounts(role1Count,0L);
	                                    }
	                            )
	                    )
	            ));
	    return retVal;
	}

	@GET
	@Path("/start")
	public Response startJob(@Context HttpServletRequest req) {
		if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}

		try {
			String type = "confluence";
			String resultsPath = dao.getValue("SYNC_COMBINE_FILES");
			LOG.info("resultsPath:"+resultsPath);

			// The returned job id is the key clients pass to /status and /cleanup.
			String jobId = jobService.startJob(Paths.get(resultsPath), type);

			Map<String, String> context = new HashMap<>();
			if (!"confluence".equalsIgnoreCase(type)) 
				addIUMLabels(context);
			else
				addConfluenceLabels(context);

			context.put("jobId", jobId);
			// The body is a JSON map of jobId plus the bothAccess and onlyAccess labels; failures
			// above return 500 without logging.
			return Response.ok(context).build();
		} catch (Exception e) {
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error reading file: " + e.getMessage())
					.build();
		}

	}

	@GET
	@Path("/status")
	public Response getStatus(@Context HttpServletRequest req, @QueryParam("jobId") String jobId) {
		if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		JobStatus jobStatus = jobService.getJobStatus(jobId);
		// A null status from the service becomes 404 naming the requested id; otherwise the status
		// object is serialized as-is.
		if (jobStatus == null)
			return Response.status(Response.Status.NOT_FOUND).entity("Job not found: " + jobId).build();

		return Response.ok(jobStatus).build();
	}
	
    @GET
    @Path("/cleanup")
    public Response cleanupJob(@Context HttpServletRequest req, @QueryParam("jobId") String jobId) {
        if (!AdminAccess.isWebSudoAdmin(webSudoManager, userManager, req)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // The service's boolean outcome is the JSON body; a missing jobId is passed on unchanged.
        boolean retVal = jobService.cleanupJob(jobId);
        return Response.ok(retVal).build();
    }

	private static final Comparator<String> withComparatorLocalDate = new Comparator<String>() {

		@Override
		public int compare(String o1, String o2) {
			LocalDate date1 = convertToDate(o1);
			LocalDate date2 = convertToDate(o2);
			// Strings that convert to the same day compare as equal, which makes a TreeMap treat
			// them as one key.
			return date1.compareTo(date2);
		}

	};

	// Reads a classpath results.csv: the header line is skipped, later lines split on commas, and
	// lines with fewer than three fields ignored. Columns four and five default to "false", and
	// parseBoolean maps anything but a case-insensitive "true" to false. Any exception, including
	// a missing resource, is logged and the rows read so far are returned.
	private LogStats loadFromCSV() {

		LogStats ls = new LogStats();

		try (InputStream in = RestChartsData.class.getResourceAsStream("/results.csv");
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
			reader.readLine();
			String line;

				
				while ((line = reader.readLine()) != null) {
					String[] parts = line.split(",");
					if (parts.length >= 3) {
						String date = parts[0];
						String time = parts[1];
						String user = parts[2];
						
						String jira = parts.length >= 4 ? parts[3] : "false";
						String jsm = parts.length >= 5 ? parts[4] : "false";
						
						LogStat logStat = new LogStat(user, date, time, "",
								Boolean.parseBoolean(jira), Boolean.parseBoolean(jsm));

						ls.logStats.add(logStat);
					}
				}
		}  catch(Exception e) {
			  LOG.error("Exception:"+e.getMessage(),e);

			}

		if(LOG.isDebugEnabled())
			for (LogStat logStat : ls.logStats) {
				LOG.debug("LogStat: "+logStat.user + " " + logStat.date + " " + logStat.time);
			}

		return ls;
	}

	// Tried in order with an English locale so "Feb" parses; "11/Feb/2021" matches the first
	// pattern, while "2021-02-11" fails the first five and matches "yyyy-MM-dd".
	private static final List<String> possibleFormats = Arrays.asList("dd/MMM/yyyy", "dd/MM/yyyy", "MMM-dd-yyyy",
			"MM-dd-yyyy", "yyyy-MMM-dd", "yyyy-MM-dd", "dd MMM yyyy", "dd MM yyyy", "MMM dd, yyyy", "MM dd, yyyy");

	private static LocalDate convertToDate(String dateString) {

		for (String format : possibleFormats) {
			try {
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(format, Locale.ENGLISH);

				LocalDate date = LocalDate.parse(dateString, formatter);
				LOG.debug("Detected format: " + format);
				return date;
			} catch (DateTimeParseException e) {
			}
		}

		// When no format fits, today's date is used, so unparseable strings sort as today instead
		// of raising an error.
		return LocalDate.now();
	}

	private static String getHourFromTime(String time) {
		try {
			LocalTime lt = LocalTime.parse(time, TIME_FORMATTER);
			// "08:32:13" gives "08"; a time not matching HH:mm:ss gives "Unknown".
			return String.format("%02d", lt.getHour());
		} catch (Exception e) {
			return "Unknown";
		}
	}

	// Loads the same combined CSV as charts and returns, per date and hour, how many different
	// users appear; with no catch here, a bad time or missing path propagates to the caller.
	public Map<String, Map<Integer, Long>> analyseLogs(HttpServletRequest req, String appName) {
		int type = "jira".equalsIgnoreCase(appName) ? 1 : 2;
		
		String resultsPath = dao.getValue("SYNC_COMBINE_FILES");
		
		LOG.info("resultsPath:"+resultsPath);
		
		LogStats ls= logsAnalyser.loadFromCSV(new File(resultsPath));

		Map<String, Map<Integer, Map<String, Long>>> original = ls.logStats
		        .stream()
		        .collect(Collectors.groupingBy(
		                logStat -> logStat.date,
		                Collectors.groupingBy(
		                        logStat -> LocalTime.parse(logStat.time, TIME_FORMATTER).getHour(),  
		                        Collectors.groupingBy(
		                                logStat -> logStat.user, 
		                                Collectors.counting()  // Count occurrences of each user in the time group
		                        )
		                )
		        ));

		// Original date keys that convert to the same day overwrite each other on put, so only the
		// last one's hours survive.
		TreeMap<String, Map<Integer, Long>> result = new TreeMap<>(withComparatorLocalDate);

		for (Map.Entry<String, Map<Integer, Map<String, Long>>> outerEntry : original.entrySet()) {
			String outerKey = outerEntry.getKey();
			Map<Integer, Map<String, Long>> innerMap = outerEntry.getValue();

			// Process middle-level map
			Map<Integer, Long> aggregatedInner = new TreeMap<>(); // Use TreeMap to keep middle keys sorted

			for (Map.Entry<Integer, Map<String, Long>> midEntry : innerMap.entrySet()) {
				Integer midKey = midEntry.getKey();
				// Hour 8 with user a twice and b once holds {a=2, b=1}; count() counts its two
				// entries rather than summing them, giving 2.
				Map<String, Long> valueMap = midEntry.getValue();
				// Number of distinct users in this hour
				long count = valueMap.values().stream().mapToLong(Long::longValue).count();
				aggregatedInner.put(midKey, count);
			}

			// Put aggregated middle map into the final result map
			result.put(outerKey, aggregatedInner);
		}		
		
		return result;
	}

}
