/*
 * Adds the trigger id and duration of a job run to the base result; both stay null until set.
 */
package dravedor.os.web.model;

public class TriggerJobResponse extends Response {
	private String triggerId;
	private Long duration;

	public String getTriggerId() {
		return triggerId;
	}

	public void setTriggerId(String triggerId) {
		this.triggerId = triggerId;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}
}
