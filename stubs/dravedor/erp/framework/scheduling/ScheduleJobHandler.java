/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.scheduling;

import java.util.Map;

public interface ScheduleJobHandler {

	void execute(Map<String, String> params) throws Exception;
}
