/*
 * Finds the HTTP port by querying the platform MBean server for Connector MBeans whose protocol
 * attribute is "HTTP/1.1", returning the first one's localPort as text.
 */
package dravedor.os.domain.impl;

import dravedor.erp.framework.exception.ERPException;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.Query;

/**
 * 读取当前Servlet容器的HTTP端口
 */
public abstract class WebServerUtils {

	public static String getWebServerPort() {
		try {
			MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();
			Set<ObjectName> objectNames = beanServer.queryNames(new ObjectName("*:type=Connector,*"),
					Query.match(Query.attr("protocol"), Query.value("HTTP/1.1")));
			// Set order is unspecified, so with several matching connectors any one may be
			// returned.
			for (ObjectName objectName : objectNames) {
				return String.valueOf(beanServer.getAttribute(objectName, "localPort"));
			}
		} catch (Exception e) {
			throw new ERPException("获取Web服务端口错误", e);
		}
		// Reached when no connector matched; being outside the try, it is not wrapped again.
		throw new ERPException("获取Web服务端口错误：未找到HTTP连接器");
	}
}
