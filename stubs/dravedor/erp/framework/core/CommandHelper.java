/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

public final class CommandHelper {

	public static Command createInstance(Object target, String methodName, String returnType) {
		return new Command(target, methodName);
	}
}
