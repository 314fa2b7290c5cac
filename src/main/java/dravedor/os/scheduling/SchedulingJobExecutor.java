/*
 * Keeps a shared registry of named scheduled-job handlers, runs a job on request off the calling
 * thread and reports its outcome to the master domain over HTTP. When the server starts it scans
 * class entities and registers each public @ScheduleJob method that takes no parameter or a single
 * Map as a ClassMethodJobHandler. It then listens for solution loads, registering only that
 * solution's classes, and for solution unloads, removing that solution's handlers. A triggered job
 * flows through doTriggerJob, which rolls back an open transaction on failure, and then
 * triggerJobCallback, which posts a TriggerJobResponse.
 */
package dravedor.os.scheduling;

import com.calvito.util.DomainUtils;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.DravedorSessionFactory;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;
import dravedor.erp.framework.event.SolutionLoadedEvent;
import dravedor.erp.framework.event.SolutionUnLoadedEvent;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;
import dravedor.erp.framework.scheduling.annotation.ScheduleJob;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.os.domain.DomainInfo;
import dravedor.os.web.model.Response;
import dravedor.os.web.model.TriggerJobResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class SchedulingJobExecutor implements ApplicationListener<ServerStartedEvent> {
	/**
	 * Log output is filed under the ScheduleJobHandler category, not this class's name.
	 */
	private static Logger log = Logger.getLogger(ScheduleJobHandler.class);

	@Autowired
	private RestTemplate restTemplate;

	// ---------------------- job handler repository ----------------------
	
    private static Map<String, ScheduleJobHandler> jobHandlerRepository = new ConcurrentHashMap<String, ScheduleJobHandler>();
    
    /**
     * The duplicate check runs before the null check, so a second registration under a taken name
     * keeps the first handler, logs a warning and returns false, even when the new handler is
     * null.
     */
    public static boolean registJobHandler(String name, ScheduleJobHandler jobHandler) {
    	if(jobHandlerRepository.containsKey(name)) {
    		log.warn(String.format("调度任务【%s】重复注册：%s", name, jobHandlerRepository.get(name).getClass().getName()));
    		return false;
    	}
        // A null handler under a new name fails here with NullPointerException and nothing is
        // stored.
        Objects.requireNonNull(jobHandler,String.format("调度任务【%s】处理程序不允许为空", name));
        log.info(String.format("register jobhandler success, name:%s, jobHandler:%s", name, jobHandler));
        jobHandlerRepository.put(name, jobHandler);
        return true;
    }
    
    /**
     * Returns null when no handler is registered under the name.
     */
    public static ScheduleJobHandler loadJobHandler(String name){
        return jobHandlerRepository.get(name);
    }

	// ---------------------- trigger job ----------------------

    public void triggerJob(final String triggerId, final String jobName, final Map<String, String> params, final String runUserId){
		// Only doTriggerJob is timed, so the duration excludes queueing and the callback; the job
		// runs as runUserId through the dispatcher's "dynamic" service.
		ServiceDispatcher.supplyAsyncService("dynamic", runUserId, () -> {
			long startTimeMillis = System.currentTimeMillis();
			doTriggerJob(jobName, params);
			return System.currentTimeMillis() - startTimeMillis;
		}).handleAsync((durationMillis, throwable) -> {
			try {
				triggerJobCallback(triggerId, durationMillis, throwable);
			} catch (Throwable t) {
				// Callback errors, such as an unreachable master domain, are only logged, so a
				// failed report never fails the job chain.
				log.warn(String.format("任务调度回调错误：%s", triggerId), t);
			}
			return null;
		});
	}

	private void doTriggerJob(final String jobName, final Map<String, String> params) {
		// An unknown name is rejected before the try block, so no rollback is attempted and the
		// callback reports it as errcode 500.
		if(!jobHandlerRepository.containsKey(jobName)){
			throw new ERPException(String.format("调度任务【%s】未找到", jobName));
		}
		try {
			ScheduleJobHandler jobHandler = jobHandlerRepository.get(jobName);
			jobHandler.execute(params);
		} catch (Throwable t) {
			// 任务执行出错时，事务可能没有关闭
			rollbackTransactionIfExist();
			// ERPExceptions pass through unchanged; any other throwable is wrapped with the job
			// name and kept as the cause.
			if(t instanceof ERPException) {
				throw (ERPException) t;
			}
			throw new ERPException(ERPExceptionType.ERROR, String.format("调度任务【%s】执行错误", jobName), t);
		}
	}

	private void triggerJobCallback(String triggerId, Long duration, Throwable throwable) {
		try {
			TriggerJobResponse response = new TriggerJobResponse();
			response.setTriggerId(triggerId);
			// For example, a job that ran for 1500 ms reports errcode 200 with duration 1500; a
			// failed job reports errcode 500 and no duration.
			if (throwable == null) {
				response.setErrcode(200);
				response.setDuration(duration);
			} else {
				response.setErrcode(500);
				response.setErrmsg(throwable.getMessage());
				// The plain message is replaced by the full stack trace when it can be printed
				// into the string buffer.
				try(StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);){
					throwable.printStackTrace(printWriter);
					response.setErrmsg(writer.toString());
				} catch (IOException e) {
					// If closing the writers fails, the report falls back to the form
					// "ExceptionClass：message".
					response.setErrmsg(String.format("%s：%s", throwable.getClass().getName(), throwable.getMessage()));
				}
			}

			responseMasterDomain("/os/domain/scheduling/triggerJob/callback", response);
		} catch (Throwable t) {
			throw t;
		}
	}

	// ---------------------- tool ----------------------

	private void responseMasterDomain(String uri, Response response) {
		DomainInfo masterDomain = DomainUtils.getMasterDomain();
		if (masterDomain == null) {
			throw new ERPException(ERPExceptionType.ERROR, "获取主域错误");
		}

		// The URL is built from the master domain's ip and port, the fixed "/DravedorERP/web"
		// prefix and the given uri, so the callback uri must start with a slash.
		String url = String.format("http://%s:%s/DravedorERP/web%s", masterDomain.getIp(), masterDomain.getPort(), uri);
		HttpHeaders requestHeaders = new HttpHeaders();
		// The master domain's access token goes in an "access_token" header with a JSON body.
		requestHeaders.add("access_token", masterDomain.getAccessToken());
		requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
		HttpEntity<Response> httpEntity = new HttpEntity<>(response, requestHeaders);

		ResponseEntity<Response> responseEntity = restTemplate.postForEntity(url, httpEntity, Response.class);

		// Success needs both an HTTP 200 status and a body errcode of 200; either failing throws,
		// which triggerJob's handler logs.
		if (responseEntity.getStatusCodeValue() != 200) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("响应主域请求错误：uri=%s，httpStatusCode=%s", uri, responseEntity.getStatusCodeValue()));
		}

		if (responseEntity.getBody().getErrcode() != 200) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("响应主域请求错误：uri=%s，errcode=%s, errmsg=%s", uri,
							responseEntity.getBody().getErrcode(), responseEntity.getBody().getErrmsg()));
		}
	}

	/**
	 * Best effort only: a missing session or a failing rollback is swallowed so the job's own
	 * error is the one reported.
	 */
	private void rollbackTransactionIfExist() {
		DravedorSession session = null;
		try {
			session = ObjectContainer.getInstance(DravedorSessionFactory.class).getCurrentDravedorSession();
		} catch (ERPException e) {

		}
		if(session != null && session.existsTransaction()) {
			try {
				DravedorSession.ttsrollback();
			} catch (Exception e) {

			}
		}
	}

	// ---------------------- event ----------------------

	@Override
	public void onApplicationEvent(ServerStartedEvent event) {
		// Each class entity known at startup is scanned; an entity whose Java class cannot be
		// loaded is logged and skipped.
		ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream()
				.forEach(classEntity -> registJobHandler(classEntity));

		// Both solution listeners are added only after the startup scan has run.
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionLoadedEvent event) {
				SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
				solutionDefinitionManager.getSolution(event.getSolutinName());

				SolutionPluginDefinitionManager solutionPluginDefinitionManager = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class);
				solutionPluginDefinitionManager.getSolutionPlugins(event.getSolutinName());

				ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Class.class).stream()
						.filter(classEntity -> {
							// Application and extension classes belong to the loaded solution when
							// the id up to its last dot matches the solution name; for example,
							// "sales.Order" gives namespace "sales".
							if ("app".equals(classEntity.getCreatedLayer()) || "ext".equals(classEntity.getCreatedLayer())) {
								// 过滤属于当前应用类
								String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
								return event.getSolutinName().equals(namespace);
							}
							else if ("plg".equals(classEntity.getCreatedLayer())) {
								// 过滤属于当前应用插件的类
								String namespace = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
								// Plugin classes use that namespace as a plugin name and match
								// through the plugin's owning solution.
								SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(namespace);
								return event.getSolutinName().equals(solutionPlugin.getSolutionName());
							}
							// Classes from any other layer are never registered on load.
							return false;
						})
						.forEach(classEntity -> SchedulingJobExecutor.this.registJobHandler(classEntity));
			}
		});

		ApplicationEventHelper.addApplicationListener(new ApplicationListener<SolutionUnLoadedEvent>() {
			@Override
			public void onApplicationEvent(SolutionUnLoadedEvent event) {
				// Removal goes through the entry-set iterator, so matching entries are dropped
				// while walking the concurrent map.
				Iterator<Map.Entry<String, ScheduleJobHandler>> iterator = jobHandlerRepository.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, ScheduleJobHandler> entry = iterator.next();
					ScheduleJobHandler jobHandler = entry.getValue();
					// Handlers whose class came from a layer class loader match by that loader's
					// layer and application name.
					if(jobHandler.getClass().getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) jobHandler.getClass().getClassLoader();
						if("app".equals(appClassLoader.getLayerName()) || "ext".equals(appClassLoader.getLayerName())) {
							if(event.getSolutinName().equals(appClassLoader.getAppName())) {
								iterator.remove();
							}
						}
						else if("plg".equals(appClassLoader.getLayerName())) {
							// Plugin-layer handlers are removed when their application name is
							// among the unloaded solution's plugin names.
							if(event.getSolutionPluginNames().contains(appClassLoader.getAppName())) {
								iterator.remove();
							}
						}
					}
					else if(jobHandler instanceof ClassMethodJobHandler){
						ClassMethodJobHandler methodJobHandler = (ClassMethodJobHandler) jobHandler;
						String classEntityId = methodJobHandler.getClassEntityId();
						if(classEntityId.contains(".")) {
							String namespace = classEntityId.substring(0, classEntityId.lastIndexOf("."));
							if(event.getSolutinName().equals(namespace)
									|| event.getSolutionPluginNames().contains(namespace)) {
								iterator.remove();
							}
						}
					}
				}
			}
		});
	}

	@SuppressWarnings({ "rawtypes" })
	private void registJobHandler(GOT_Class classEntity) {
		Class<?> entityClass;
		try {
			// Resolves the entity id to its Java class through the layer-aware locator.
			entityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntity.getId());
		} catch (Exception e) {
			log.warn(String.format("加载Class实体【%s】对应Java类错误", classEntity.getName()), e);
			return ;
		}
		// getMethods includes inherited public methods, so annotated methods from superclasses are
		// registered under this entity's id too.
		Method[] methods = entityClass.getMethods();
		for (Method method : methods) {
			// 带注解的、公开的、有参数（空，Map<String,String>）的方法
			if(method.isAnnotationPresent(ScheduleJob.class) && Modifier.isPublic(method.getModifiers())) {
				Class[] parameterTypes = method.getParameterTypes();
				// The single parameter must be exactly Map; a method declared with HashMap or
				// another type is not registered.
				if(parameterTypes == null || parameterTypes.length == 0
						|| parameterTypes.length == 1 && parameterTypes[0] == Map.class) {
					ScheduleJob scheduleJob = method.getAnnotation(ScheduleJob.class);

					// The job is named by the annotation value, not the method name, so two
					// methods with the same value leave only the first registered.
					String jobName = scheduleJob.value();
					ClassMethodJobHandler jobHandler = new ClassMethodJobHandler(classEntity.getId(), method.getName(), parameterTypes);
					registJobHandler(jobName, jobHandler);
				}
			}
		}
	}

}
