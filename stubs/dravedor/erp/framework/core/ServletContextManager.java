/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import javax.servlet.ServletContext;

public class ServletContextManager {
	private ServletContext servletContext;

	public ServletContext getServletContext() {
		return servletContext;
	}

	void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
