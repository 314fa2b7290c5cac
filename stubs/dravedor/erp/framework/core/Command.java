/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.util.ClassUtils;

/** A method call on a target with typed arguments. */
public class Command {
	private final Object target;
	private final String methodName;
	private final List<Object> args = new ArrayList<>();
	private final List<String> argTypes = new ArrayList<>();

	Command(Object target, String methodName) {
		this.target = target;
		this.methodName = methodName;
	}

	public Command appendArg(Object value, String typeName) {
		args.add(value);
		argTypes.add(typeName);
		return this;
	}

	Object invoke() {
		try {
			Class<?>[] types = new Class<?>[argTypes.size()];
			for (int i = 0; i < types.length; i++) {
				types[i] = ClassUtils.forName(argTypes.get(i), target.getClass().getClassLoader());
			}
			return target.getClass().getMethod(methodName, types).invoke(target, args.toArray());
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw new ERPException(String.format("服务%s调用错误", methodName), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new ERPException(String.format("服务%s调用错误", methodName), e);
		}
	}
}
