/* Stand-in of the Dravedor ERP platform (not the real platform): only what the plug-in calls. */
package dravedor.erp.framework.core;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.ServerStartedEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.log4j.Logger;
import org.springframework.util.StringUtils;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

/**
 * The boot of the stand-in platform: java dravedor.erp.framework.core.DravedorServer &lt;home&gt; [port].
 * Reads the home, the plug-in's bindings (resource dravedor-plugin.properties), the layers, starts the servlet
 * container (context /DravedorERP, Spring DispatcherServlet "mvc" at /web/*), loads the solutions and publishes
 * ServerStartedEvent.
 */
public final class DravedorServer {
	public static final String BINDINGS_RESOURCE = "dravedor-plugin.properties";
	public static final String WEB_PACKAGES = "web.packages";
	private static Logger log = Logger.getLogger(DravedorServer.class);
	private static Tomcat tomcat;
	private static AnnotationConfigWebApplicationContext webApplicationContext;

	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			System.setProperty("dravedor.home", args[0]);
		start(args.length > 1 ? Integer.valueOf(args[1]) : null);
		tomcat.getServer().await();
	}

	/** Starts the platform on the port given, else the one of Config.xml server/port (0: any free port). */
	public static synchronized void start(Integer port) throws Exception {
		stop();
		ObjectContainer.reset();
		ApplicationEventHelper.removeApplicationListeners();
		List<String> webPackages = new ArrayList<>();
		Enumeration<URL> resources = DravedorServer.class.getClassLoader().getResources(BINDINGS_RESOURCE);
		while (resources.hasMoreElements()) {
			Properties bindings = new Properties();
			try (InputStream input = resources.nextElement().openStream()) {
				bindings.load(input);
			}
			for (String type : bindings.stringPropertyNames()) {
				if (WEB_PACKAGES.equals(type))
					webPackages.addAll(StringUtils.commaDelimitedListToSet(bindings.getProperty(type)));
				else
					ObjectContainer.bind(Class.forName(type), Class.forName(bindings.getProperty(type).trim()));
			}
		}
		ObjectContainer.getInstance(LayerDefinationManager.class);
		ObjectContainer.getInstance(ClassLoaderManager.class);

		File home = FrameworkEnvironment.getDravedorDir();
		tomcat = new Tomcat();
		tomcat.setBaseDir(new File(home, "Temp/tomcat").getAbsolutePath());
		tomcat.setPort(port != null ? port : configuredPort());
		tomcat.getConnector();
		File docBase = new File(home, "Project/Client/DravedorERP");
		docBase.mkdirs();
		Context context = tomcat.addContext("/DravedorERP", docBase.getAbsolutePath());
		context.setParentClassLoader(DravedorServer.class.getClassLoader());
		webApplicationContext = new AnnotationConfigWebApplicationContext();
		webApplicationContext.setClassLoader(DravedorServer.class.getClassLoader());
		webApplicationContext.register(WebConfiguration.class);
		if (!webPackages.isEmpty())
			webApplicationContext.scan(webPackages.toArray(new String[webPackages.size()]));
		Tomcat.addServlet(context, "mvc", new DispatcherServlet(webApplicationContext)).setLoadOnStartup(1);
		context.addServletMappingDecoded("/web/*", "mvc");
		tomcat.start();
		ObjectContainer.getInstance(ServletContextManager.class).setServletContext(context.getServletContext());

		if (ObjectContainer.getInstance(SolutionDefinitionManager.class).haveSolutions()) {
			if (!ObjectContainer.getInstance(LayerDefinationManager.class).layerExists("app")) {
				ObjectContainer.getInstance(LayerDefinationManager.class).initSolutionLayerDefination();
				ObjectContainer.getInstance(LayerManager.class).initSolutionLayer();
			}
			File solutionsRoot = ObjectContainer.getInstance(SolutionLocator.class).getSolutionsRoot();
			for (File solutionFile : ObjectContainer.getInstance(SolutionResolver.class).getSolutionFiles(solutionsRoot)) {
				String solutionName = solutionFile.getName().replaceFirst("\\.(gpk|app)$", "");
				try {
					ObjectContainer.getInstance(SolutionLoader.class).loadSolution(solutionName);
				} catch (Exception e) {
					log.warn(String.format("方案%s加载失败", solutionName), e);
				}
			}
		}

		for (Class<?> type : ObjectContainer.getBoundTypes()) {
			Object instance = ObjectContainer.getInstance(type);
			if (instance instanceof ApplicationListener)
				ApplicationEventHelper.addApplicationListener((ApplicationListener<?>) instance);
		}
		for (ApplicationListener<?> listener : webApplicationContext.getBeansOfType(ApplicationListener.class).values()) {
			ApplicationEventHelper.addApplicationListener(listener);
		}
		ServerStat.getStat().setStarted(true);
		ApplicationEventHelper.publishApplicationEvent(new ServerStartedEvent(tomcat));
		log.info(String.format("Dravedor平台已启动：http://127.0.0.1:%s/DravedorERP/web", tomcat.getConnector().getLocalPort()));
	}

	public static synchronized void stop() throws Exception {
		if (tomcat != null) {
			ServerStat.getStat().setStarted(false);
			tomcat.stop();
			tomcat.destroy();
			tomcat = null;
		}
	}

	public static int getPort() {
		return tomcat.getConnector().getLocalPort();
	}

	private static int configuredPort() {
		ConfigurationSection server = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("server");
		String port = server == null ? null : server.getProperty("port");
		return port == null ? 8080 : Integer.parseInt(port);
	}
}
