/*
 * Response carrying a list of jobs, each described as a map of string keys to string values.
 */
package dravedor.os.web.model;

import java.util.List;
import java.util.Map;

public class GetJobResponse extends Response {
	private List<Map<String, String>> jobs;

	public List<Map<String, String>> getJobs() {
		return jobs;
	}

	public void setJobs(List<Map<String, String>> jobs) {
		this.jobs = jobs;
	}
}
