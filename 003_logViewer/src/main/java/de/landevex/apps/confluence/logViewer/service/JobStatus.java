package de.landevex.apps.confluence.logViewer.service;

import java.util.List;

/**
 * State of one CSV pivot job: PENDING until the worker starts, then RUNNING, CANCEL, DONE or
 * FAILED. Written by the worker thread and read by polling requests, hence volatile.
 */
public class JobStatus {
	private volatile String state = "PENDING";
	private volatile List<PivotRow> result;
	private volatile String error;

	public JobStatus() {
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<PivotRow> getResult() {
		return result;
	}

	public void setResult(List<PivotRow> result) {
		this.result = result;
	}

	public String getError() {
		return error;
	}

	public void setError(String error) {
		this.error = error;
	}
}
