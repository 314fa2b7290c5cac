/*
 * Runs a scheduled job by reflection: each execute resolves the class by entity id, finds the
 * public method, obtains an instance from a static factory and invokes the method.
 */
package dravedor.os.scheduling;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.scheduling.ScheduleJobHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 调用Class实体方法的调度任务
 */
public class ClassMethodJobHandler implements ScheduleJobHandler {
	private String classEntityId;
	private String methodName;
	private Class<?>[] parameterTypes;

	public ClassMethodJobHandler(String classEntityId, String methodName, Class<?>[] parameterTypes) {
		this.classEntityId = classEntityId;
		this.methodName = methodName;
		this.parameterTypes = parameterTypes;
	}

	public String getClassEntityId() {
		return classEntityId;
	}

	@Override
	public void execute(Map<String, String> params) throws Exception {
		Class<?> entityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(classEntityId);
		Method method = entityClass.getMethod(methodName, parameterTypes);
		// Methods annotated @Util run on the object from the static no-arg "util" method; others
		// on one from static "newInstance".
		Object instance = entityClass.getMethod(method.isAnnotationPresent(Util.class) ? "util" : "newInstance").invoke(null);
		try {
			// A one-parameter method receives the params map, so its type must accept a Map;
			// otherwise no arguments are passed.
			if (parameterTypes.length == 1) {
				method.invoke(instance, params);
			} else {
				method.invoke(instance);
			}
		} catch (InvocationTargetException e) {
			// Unwraps reflection's wrapper so the scheduler sees the job's own exception; a
			// non-Exception cause stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	@Override
	public String toString() {
		return String.format("%s#%s", classEntityId, methodName);
	}
}
