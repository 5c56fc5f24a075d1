/*
 * Tracks one matched line number per file name, shared across the whole process. addResult inserts
 * or overwrites, clearResult empties everything, and getResults hands out a copy so readers never
 * iterate the live map.
 */
package de.landevex.apps.confluence.logViewer.log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Eagerly created, process-wide singleton over a concurrent map, written by the analysis threads
 * while status requests read it.
 */
public class ProcessingResults {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessingResults.class);
    private static ProcessingResults instance = new ProcessingResults();
    private Map<String, ProcessingResult> results = new ConcurrentHashMap<>();

    private ProcessingResults() {
    }

    public static ProcessingResults getInstance() {
        return instance;
    }

    /**
     * A second call for the same file replaces the line number in the existing entry rather than
     * adding another; a null matchedLine is stored as given.
     */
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
        this.results.clear();
    }


    /**
     * Builds a fresh HashMap on each call, so later addResult calls do not change a map already
     * returned.
     */
    public Map<String, Integer> getResults() {
        Map<String, Integer> result = new HashMap<>();
        for (Map.Entry<String, ProcessingResult> entry : results.entrySet()) {
            ProcessingResult pv = entry.getValue();
            result.put(pv.fileName, pv.matchedLine);
        }
        return result;
    }

    /**
     * Keeps the file name next to the map key so getResults can rebuild the map from the values
     * alone.
     */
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
