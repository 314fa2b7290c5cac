/*
 * Receives the outcome of a triggered job through triggerJobCallback.
 */
package dravedor.os.scheduling;

import dravedor.os.web.model.TriggerJobResponse;

/**
 * 调度中心（主域），接收任务执行结果
 */
public interface SchedulingAdmin {

	void triggerJobCallback(TriggerJobResponse response);

}
