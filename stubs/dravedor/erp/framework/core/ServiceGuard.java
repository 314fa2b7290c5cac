/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

/** The stand-in has no service policies: every call may go on. */
public final class ServiceGuard {

	public static void ensureFrameworkPolicy(String policyGroup, String policy) {
	}
}
