/*
 * Keeps the last matched line number reported for each file name in one static instance. addResult
 * overwrites an existing entry, clearResult empties the map, and getResults returns a fresh plain
 * map from file name to line.
 */
package de.landevex.apps.jira.logViewer.log;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingResults {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessingResults.class);

    /**
     * Created eagerly when the class loads; the private constructor prevents other instances.
     */
    private static ProcessingResults instance = new ProcessingResults();

    private Map<String, ProcessingResult> results;

    private ProcessingResults() {
        results = new HashMap<>();
    }

    public static ProcessingResults getInstance() {
        return instance;
    }

    public void addResult(String fileName, Integer matchedLine) {
        if (results.containsKey(fileName)) {
            ProcessingResult result = results.get(fileName);
            result.matchedLine = matchedLine;
        } else {
            ProcessingResult result = new ProcessingResult(fileName, matchedLine);
            results.put(fileName, result);
        }
    }

    public void clearResult() {
        results.clear();
    }

    /**
     * The returned map is a new copy, so changes to it do not affect the stored results.
     */
    public Map<String, Integer> getResults() {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, ProcessingResult> entry : results.entrySet()) {
            ProcessingResult pv = entry.getValue();
            result.put(pv.fileName, pv.matchedLine);
        }
        return result;
    }

    static class ProcessingResult {
        private String fileName;
        private Integer matchedLine;

        public ProcessingResult() {
        }

        public ProcessingResult(String fileName, Integer matchedLine) {
            this.fileName = fileName;
            this.matchedLine = matchedLine;
        }
    }

}
