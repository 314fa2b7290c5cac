/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.event;

public interface ApplicationListener<E extends ApplicationEvent> {

	void onApplicationEvent(E event);
}
