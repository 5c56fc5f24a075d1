/*
 * Checks the log analysis rules with plain JUnit tests. They cover the first known regex reading a
 * Confluence access line, the hourly dedup of FilterLogStats, the chart pivot of RestChartsData,
 * and CsvJobService turning a CSV file into per-hour user counts on a background job. The CSV
 * tests poll the JobStatus object they got right after startJob, so the job must update that
 * object's state in place.
 */
package de.landevex.apps.confluence.logViewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.landevex.apps.confluence.logViewer.config.RegexConstant;
import de.landevex.apps.confluence.logViewer.log.FilterLogStats;
import de.landevex.apps.confluence.logViewer.log.LogStat;
import de.landevex.apps.confluence.logViewer.log.LogStats;
import de.landevex.apps.confluence.logViewer.log.RoleCounts;
import de.landevex.apps.confluence.logViewer.service.CsvJobService;
import de.landevex.apps.confluence.logViewer.service.JobStatus;
import de.landevex.apps.confluence.logViewer.service.PivotRow;
import de.landevex.apps.confluence.logViewer.servlet.RestChartsData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parsing, dedup and pivot rules the analysis and the charts rest on. */
class PivotAndParsingTest {

	@Test
	void defaultRegexReadsConfluenceAccessLine() {
		Matcher m = Pattern.compile(RegexConstant.KNOW_REGEX_LIST.get(0), Pattern.DOTALL)
				.matcher("172.20.0.1 msample [03/Apr/2025:08:37:11 +0000] \"GET /display/DS HTTP/1.1\" 200 4 11");
		assertEquals(true, m.matches());
		assertEquals("msample", m.group("name"));
		assertEquals("03/Apr/2025", m.group("date"));
		assertEquals("08:37:11", m.group("time"));
	}

	@Test
	void dedupKeepsOneEntryPerRoleUserDateAndHour() {
		FilterLogStats set = new FilterLogStats(FilterLogStats.CMP_LS_60);
		// i % 2 picks the user and i % 4 < 2 the hour, which gives four user and hour pairs on one
		// date. For example, i = 0 is the first user at 09:00:00, i = 1 the second user at
		// 09:01:00, i = 2 the first user at 10:02:00 and i = 3 the second user at 10:03:00.
		for (int i = 0; i < 20; i++) {
			String user = i % 2 == 0 ? "anna" : "ben";
			String time = (i % 4 < 2 ? "09" : "10") + ":" + String.format("%02d", i) + ":00";
			set.add(new LogStat(user, "01/Mar/2025", time, "/p", true, false));
		}
		// Twenty adds collapse to those four pairs, so CMP_LS_60 treats entries of one user in the
		// same hour as equal.
		assertEquals(4, set.getFilterlogStatatistics().size());
	}

	@Test
	void chartPivotCountsDistinctUsersWithAccessSortedByDate() {
		LogStats ls = new LogStats();
		ls.logStats.add(new LogStat("anna", "02/Jan/2025", "09:10:00", "", true, false));
		ls.logStats.add(new LogStat("anna", "02/Jan/2025", "09:50:00", "", true, false));
		ls.logStats.add(new LogStat("ben", "02/Jan/2025", "09:20:00", "", true, false));
		ls.logStats.add(new LogStat("guest", "02/Jan/2025", "09:30:00", "", false, false));
		ls.logStats.add(new LogStat("ben", "31/Dec/2024", "23:00:00", "", true, false));
		// Hour 9 of 02/Jan/2025 has two entries of one user and one entry of another with the
		// first flag true, so role1Count is 2. The entry with the first flag false adds nothing,
		// and no entry sets the second flag.
		Map<String, Map<Integer, RoleCounts>> pivot = RestChartsData.createPivot(ls, "confluence");
		// The keys come back in calendar order with 31/Dec/2024 first, although "02/Jan" sorts
		// before "31/Dec" as text.
		assertEquals(List.of("31/Dec/2024", "02/Jan/2025"), List.copyOf(pivot.keySet()));
		assertEquals(2, pivot.get("02/Jan/2025").get(9).role1Count);
		assertEquals(0, pivot.get("02/Jan/2025").get(9).role2Count);
	}

	@Test
	void csvJobDropsBadRowsAndCountsDistinctUsersPerHour(@TempDir Path dir) throws Exception {
		Path csv = dir.resolve("results.csv");
		// Three data rows are unusable: the day "xx", the hour 25 and the row with three columns.
		// Two 09 rows of one user count once, conf false counts for nobody and "TRUE" counts like
		// "true". That gives 2 users at hour 9 and 1 user at hour 10 on 01/Mar.
		Files.writeString(csv, String.join("\n", "date,time,user,conf",
				"01/Mar/2025,09:05:00,anna,true", "01/Mar/2025,09:59:00,anna,true", "01/Mar/2025,09:10:00,ben,true",
				"01/Mar/2025,09:11:00,carl,false", "01/Mar/2025,10:00:00,ben,TRUE", "xx/Mar/2025,10:00:00,dora,true",
				"01/Mar/2025,25:00:00,dora,true", "01/Mar/2025,10:00:00,eve", "28/Feb/2025,23:59:59,eve,true"));
		CsvJobService service = new CsvJobService();
		String jobId = service.startJob(csv, "confluence");
		// The status is fetched once and its state is then read repeatedly, up to 100 times 20 ms,
		// which is about two seconds.
		JobStatus status = service.getJobStatus(jobId);
		for (int i = 0; i < 100 && !"DONE".equals(status.getState()); i++) {
			Thread.sleep(20);
		}
		assertEquals("DONE", status.getState());
		List<PivotRow> rows = status.getResult();
		// Rows carry an ISO date and an hour without a leading zero, ordered by date and then by
		// hour.
		assertEquals(List.of("2025-02-28@23=1", "2025-03-01@9=2", "2025-03-01@10=1"),
				rows.stream().map(r -> r.getDate() + "@" + r.getHour() + "=" + r.getConfluenceUsers()).toList());
		// cleanupJob returns true once; after that the status is gone and a second call returns
		// false.
		assertEquals(true, service.cleanupJob(jobId));
		assertNull(service.getJobStatus(jobId));
		assertFalse(service.cleanupJob(jobId));
	}

	@Test
	void csvJobOnMissingFileFails(@TempDir Path dir) throws Exception {
		CsvJobService service = new CsvJobService();
		// A missing file does not make startJob throw; the job ends in state FAILED instead.
		JobStatus status = service.getJobStatus(service.startJob(dir.resolve("none.csv"), "confluence"));
		for (int i = 0; i < 100 && !"FAILED".equals(status.getState()); i++) {
			Thread.sleep(20);
		}
		assertEquals("FAILED", status.getState());
	}
}
