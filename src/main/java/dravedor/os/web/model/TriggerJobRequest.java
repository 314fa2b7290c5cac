/*
 * Carries a request to run a job: a trigger id, a job name, string parameters and a run user id.
 * Each is held through a plain getter and setter pair with no checks.
 */
package dravedor.os.web.model;

import java.util.Map;

public class TriggerJobRequest extends Request {
	private String triggerId;
	private String jobName;
	private Map<String, String> params;
	private String runUserId;

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	public String getRunUserId() {
		return runUserId;
	}

	public void setRunUserId(String runUserId) {
		this.runUserId = runUserId;
	}
}
