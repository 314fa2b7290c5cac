/*
 * Serves the scheduling endpoints that other domains call under /os/domain/scheduling, behind the
 * access_token check that DomainWebConfigurer registers. getJobs uses reflection over every class
 * known to the GOT model to list the schedulable jobs. triggerJob hands a run to the injected
 * SchedulingJobExecutor, and the callback forwards a job result to SchedulingAdmin on an async
 * service. The public Mapping_ constants hold full paths for callers such as
 * DomainServiceCall.callService.
 */
package dravedor.os.web;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.scheduling.SchedulingAdmin;
import dravedor.os.scheduling.SchedulingJobExecutor;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobRequest;
import dravedor.os.web.model.TriggerJobResponse;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(SchedulingController.MappingPrefix)
public class SchedulingController{

	static final String MappingPrefix = "/os/domain/scheduling";
	
	public static final String Mapping_GetJobs = MappingPrefix + "/jobs";
	
	public static final String Mapping_triggerJob = MappingPrefix + "/triggerJob";
	
	public static final String Mapping_triggerJobCallback = MappingPrefix + "/triggerJob/callback";

	@Autowired
	private SchedulingJobExecutor jobExecutor;
	
	@RequestMapping("/jobs")
	public GetJobResponse getJobs() {
		
		final List<Map<String, String>> scheduleJobs = new ArrayList<>();
		
		ObjectContainer.getInstance(GOTManager.class)
			.getEntitys(GOT_Class.class)
			.stream()
			.forEach(classEntity -> {
				// Each GOT_Class entity id is resolved to its loaded class; getMethods includes
				// inherited public methods, so an annotated superclass method is listed once for
				// each entity class that inherits it.
				Class<?> entityClass = ObjectContainer.getInstance(LayerClassLocator.class)
						.getLayerClassById(classEntity.getId());
				Method[] methods = entityClass.getMethods();
				
				for(Method method : methods){
					if(method.isAnnotationPresent(ScheduleJob.class) 
						&& Modifier.isPublic(method.getModifiers())){
						
						// only methods without parameters or with a single Map parameter qualify
						Class<?>[] parameterTypes = method.getParameterTypes();
						// Traced: run() and run(Map) pass, while run(String), run(HashMap) and
						// run(Map, String) are skipped, because the type must be Map itself.
						if(parameterTypes != null
							&& parameterTypes.length != 0
							&& (parameterTypes.length != 1 || parameterTypes[0] != Map.class)){
							continue;
						}
						
						ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);
						Map<String, String> scheduleMap = new HashMap<>();
						// Only name and cron are reported, so jobs with the same name in different
						// classes show up as separate entries that cannot be told apart.
						scheduleMap.put("name", scheduleJob.value());
						scheduleMap.put("cron", scheduleJob.cron());
						scheduleJobs.add(scheduleMap);
					}
				}
			});
		
		GetJobResponse response = new GetJobResponse();
		response.setErrcode(200);
		response.setJobs(scheduleJobs);
		
		return response;
	}
	
	@RequestMapping("/triggerJob")
	public Response triggerJob(@RequestBody TriggerJobRequest request) {
		// A blank or missing runUserId runs the job as admin.
		String userId = StringUtils.isBlank(request.getRunUserId())? "admin" : request.getRunUserId();
		jobExecutor.triggerJob(request.getTriggerId(), 
				request.getJobName(), 
				request.getParams(), 
				userId);
		
		return Response.success();
	}
	
	@RequestMapping("/triggerJob/callback")
	public Response triggerJobCallback(@RequestBody TriggerJobResponse response) {
		
		SchedulingAdmin schedulingAdmin =  ObjectContainer.getInstance(SchedulingAdmin.class);
		// With no SchedulingAdmin the callback is dropped, yet success is still returned;
		// otherwise success returns before the callback has run.
		if(schedulingAdmin != null){
			ServiceDispatcher.runAsyncService("dynamic", "admin", ()->{
				schedulingAdmin.triggerJobCallback(response);
			});
		}
		
		return Response.success();
	}

}
