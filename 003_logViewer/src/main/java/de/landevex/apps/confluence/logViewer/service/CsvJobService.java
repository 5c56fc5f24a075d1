/*
 * Runs CSV analysis jobs in the background and lets callers poll or cancel them by id. startJob
 * registers a JobStatus and queues processCsv on a single worker thread, so jobs run one at a time
 * in submission order. The status object is the only link between caller and worker, carrying
 * state, result and error. processCsv counts distinct flagged users per date and hour and, for
 * type "confluence", turns them into rows sorted by date then hour.
 */
package de.landevex.apps.confluence.logViewer.service;

import de.landevex.apps.confluence.logViewer.utils.ParseUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;

@Component
public class CsvJobService implements DisposableBean {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Map<String, JobStatus> jobs = new ConcurrentHashMap<>();

    @Override
    public void destroy() {
        executor.shutdownNow();
    }

    public String startJob(Path csvPath, String type) {
        String jobId = "job-" + System.currentTimeMillis();
        JobStatus status = new JobStatus();
        jobs.put(jobId, status);
        executor.submit(() -> processCsv(csvPath, type, status));

        return jobId;
    }

    public JobStatus getJobStatus(String jobId) {
        return jobs.get(jobId);
    }

    /**
     * Cancels the job if it is still running and removes it.
     *
     * @param jobId job id
     * @return false if no such job exists
     */
    public boolean cleanupJob(String jobId) {

        JobStatus status = jobs.get(jobId);

        if (status == null) {
            return false;
        } else {
            if (status.getState().equalsIgnoreCase("RUNNING")) {
                // The worker checks for CANCEL before each data line, so it stops at the next
                // line; the status is removed here at once, so its final result can no longer be
                // reached by id.
                status.setState("CANCEL");
            }

            jobs.remove(jobId);
            return true;
        }
    }

    private void processCsv(Path csvPath, String type, JobStatus status) {
        try (BufferedReader reader = new BufferedReader(new FileReader(csvPath.toFile()))) {
            // RUNNING is set only after the file opens; if opening fails, the catch marks the job
            // FAILED instead.
            status.setState("RUNNING");
            // skip the header line
            String line = reader.readLine();

            DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("dd/MMM/yyyy", Locale.ENGLISH);
            DateTimeFormatter timeFmt = DateTimeFormatter.ofPattern("HH:mm:ss");

            Map<PivotKey, PivotValue> tempResult = new ConcurrentHashMap<>();

            while ((line = reader.readLine()) != null) {
                if(status.getState().equalsIgnoreCase("CANCEL"))
                {
                    break;
                }
                // Plain comma split with no quote handling: a field holding a comma shifts the
                // later columns, and rows with fewer than four fields are skipped.
                String[] parts = line.split(",");
                if (parts.length < 4) {
                    continue;
                }

                LocalDate date = ParseUtils.safeParsLocalDate(parts[0], dateFmt);
                LocalTime time = ParseUtils.safeParseLocalTime(parts[1], timeFmt);
                String user = parts[2].trim();
                if (date == null || time == null) {
                    continue;
                }

                int hour = time.getHour();
                boolean conf = ParseUtils.safeParseBoolean(parts[3]);

                // LocalDate.toString gives ISO yyyy-MM-dd text, so sorting rows by the date string
                // is chronological.
                PivotKey key = new PivotKey(date.toString(), hour);

                // Each date and hour bucket is created on first use; rows at "14:05:09" and
                // "14:59:00" for the same flagged user both land in hour 14 and count once.
                PivotValue val = tempResult.computeIfAbsent(key, k -> new PivotValue());
                val.update(user, conf);
            }

            List<PivotRow> rows;

            if ("confluence".equalsIgnoreCase(type)) {
                rows = tempResult.entrySet().stream()
                        .map(e ->
                                new PivotRow(
                                        e.getKey().getDate(),
                                        e.getKey().getHour(),
                                        e.getValue().getConfluenceUsers(),
                                        e.getValue().getOnlyConfluenceUsers()
                                )
                        )
                        .sorted(Comparator
                                .comparing(PivotRow::getDate)
                                .thenComparingInt(PivotRow::getHour)
                        )
                        .collect(Collectors.toList());
            } else {
                rows = new ArrayList<>();
            }

            status.setResult(rows);
            // After a cancel the loop ends early, yet the rows gathered so far are still stored
            // and the state becomes DONE.
            status.setState("DONE");

        } catch (Exception e) {
            // Any exception, including one thrown inside the loop, ends the job as FAILED with the
            // exception message, which may be null.
            status.setError(e.getMessage());
            status.setState("FAILED");
        }
    }
}
