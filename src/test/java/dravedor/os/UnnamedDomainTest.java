/*
 * Starts a local Nacos naming stub on a free port and boots the platform with a
 * domain-configuration that gives the Nacos address and the registry IP but no domain.name. It
 * then checks that registry() throws an ERPException with the unnamed-domain message and that no
 * domain is known afterwards. The finally block stops the platform and Nacos even when an
 * assertion fails.
 */
package dravedor.os;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvito.TestSupport;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.os.domain.DomainManager;
import dravedor.os.domain.DomainRegistry;
import dravedor.stub.nacos.NacosNamingServer;

import org.junit.jupiter.api.Test;

/** Domain registration's error path, in a JVM of its own: a domain-configuration without domain.name registers nothing. */
class UnnamedDomainTest {

	@Test
	void aDomainConfigurationWithoutANameIsRefused() throws Exception {
		// Port 0 lets the stub take any free port; getPort() returns the real one, which is
		// written into the configuration.
		NacosNamingServer nacos = NacosNamingServer.start(0);
		try {
			TestSupport.boot(TestSupport.newHome("<domain-configuration><property name='nacos.serverAddr'>127.0.0.1:" + nacos.getPort()
					+ "</property><property name='registry.networkInterface.ip'>127.0.0.1</property></domain-configuration>"));
			// The boot itself must succeed. The error is expected only when registration is called
			// explicitly.
			ERPException refused = assertThrows(ERPException.class, () -> ObjectContainer.getInstance(DomainRegistry.class).registry());
			assertTrue(refused.getMessage().contains("数字域名称未配置"), refused.getMessage());
			// A refused registration leaves DomainManager with an empty domain list.
			assertTrue(ObjectContainer.getInstance(DomainManager.class).getAllDomain().isEmpty());
		} finally {
			DravedorServer.stop();
			nacos.stop();
		}
	}
}
