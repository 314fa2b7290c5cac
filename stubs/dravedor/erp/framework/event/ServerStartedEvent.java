/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.event;

public class ServerStartedEvent extends ApplicationEvent {

	public ServerStartedEvent(Object source) {
		super(source);
	}
}
