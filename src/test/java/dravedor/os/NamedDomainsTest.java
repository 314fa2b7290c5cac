/*
 * Starts a name service stub on a free port, boots this JVM as the non-master DomainB, then
 * launches DomainA as master in a child java process on the same class path. DomainA gets a copy
 * of DomainB's installed solutions, and the boot waits until it registers. The tests read domain
 * records from DomainManager, send a message through MQMessageAgent, and run a listener via
 * /os/mq/execute here while the master refuses the same call. They also call a scheduling service
 * on DomainA by name. Teardown stops the child, then this server, then the name service.
 */
package dravedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;
import com.calvito.mq.MQMessageAgent;
import com.calvito.tools.message.MessageListener;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.utils.DomainServiceCall;
import dravedor.os.web.model.GetJobResponse;
import dravedor.os.web.model.Request;
import dravedor.stub.nacos.NacosNamingServer;

import java.io.File;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jobs 20, 21 and 23 in a name service: this JVM is DomainB; DomainA, the master, is a second platform started by
 * the README's start command in another process. Both register in the Nacos replacement on 127.0.0.1.
 */
class NamedDomainsTest {
	/**
	 * Listener fills this queue and the test polls it, so the test can wait, up to a timeout, for
	 * the listener to run.
	 */
	static final BlockingQueue<String> heard = new LinkedBlockingQueue<>();
	private static NacosNamingServer nacos;
	/**
	 * The child process running DomainA; it stays null if boot failed before starting it.
	 */
	private static Process master;

	/** A MessageListener of an application, run by /os/mq/execute. */
	public static class Listener implements MessageListener {
		@Override
		public void onMessage(String topic, String tag, String message) {
			// Joins topic, tag and body with slashes, for example order/paid/2.
			heard.add(topic + "/" + tag + "/" + message);
		}
	}

	static String domainConfiguration(String name, boolean master) {
		return "<domain-configuration><property name='domain.name'>" + name + "</property><property name='domain.master'>" + master
				+ "</property><property name='nacos.serverAddr'>127.0.0.1:" + nacos.getPort()
				+ "</property><property name='registry.networkInterface.ip'>127.0.0.1</property></domain-configuration>";
	}

	static DomainManager domains() {
		return ObjectContainer.getInstance(DomainManager.class);
	}

	@BeforeAll
	static void boot() throws Exception {
		// Port 0 lets the stub take any free port.
		nacos = NacosNamingServer.start(0);
		File home = TestSupport.newHome(domainConfiguration("DomainB", false));
		TestSupport.boot(home);
		// the master's home gets an installed application (made here, then disabled here) for its scheduled jobs
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		manager.installApplication(TestSupport.gpk(Files.createTempDirectory("packages").toFile(), "crm", "1.0", 30, TestSupport.demoEntities("crm")), null);
		File masterHome = TestSupport.newHome(domainConfiguration("DomainA", true));
		// The copy is taken before the disable below, so the master's solutions hold crm as it was
		// right after install.
		FileUtils.copyDirectory(new File(home, "Solutions"), new File(masterHome, "Solutions"));
		manager.disableApplication("crm");

		// The child runs DravedorServer's main with the master home and port 0, writing its
		// combined output to server.log in that home.
		master = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				DravedorServer.class.getName(), masterHome.getPath(), "0").redirectErrorStream(true)
				.redirectOutput(new File(masterHome, "server.log")).start();
		// Polls every 200 ms for up to 60 seconds; the assertion fails early if the child exits.
		for (long deadline = System.currentTimeMillis() + 60000; !domains().getDomain("DomainA").isPresent(); Thread.sleep(200)) {
			assertTrue(master.isAlive() && System.currentTimeMillis() < deadline, "the master did not register: " + masterHome);
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (master != null)
			master.destroy();
		DravedorServer.stop();
		nacos.stop();
	}

	@Test
	void currentMasterNamedAndAllDomainsAreFoundInTheNameService() {
		DomainInfo current = domains().getCurrentDomain().get();
		assertEquals("DomainB", current.getName());
		assertEquals("127.0.0.1", current.getIp());
		assertEquals(DravedorServer.getPort(), current.getPort());
		assertFalse(current.isMaster());

		DomainInfo master = domains().getMasterDomain().get();
		assertEquals("DomainA", master.getName());
		assertEquals("127.0.0.1", master.getIp());
		assertNotEquals(current.getPort(), master.getPort());
		assertNotEquals(current.getAccessToken(), master.getAccessToken());
		assertEquals(master.getAccessToken(), domains().getDomain("DomainA").get().getAccessToken());
		// Collecting into a TreeSet sorts the names, so the order of getAllDomain does not matter.
		assertEquals("[DomainA, DomainB]", domains().getAllDomain().stream().map(DomainInfo::getName).collect(Collectors.toCollection(TreeSet::new)).toString());
	}

	@Test
	void aDomainPostsItsMessagesToTheMasterAndRunsListenersTheMasterRefuses() throws Exception {
		assertTrue(ObjectContainer.getInstance(MQMessageAgent.class).processMessage("order", "created", "1"));

		String query = "/os/mq/execute?listenerClass=" + Listener.class.getName() + "&topic=order&tag=paid&body=2";
		// Posts to this domain with its own token; errcode 200 means the call was accepted.
		assertEquals(200, StandaloneDomainTest.post(query, domains().getCurrentDomain().get().getAccessToken(), null).getIntValue("errcode"));
		assertEquals("order/paid/2", heard.poll(5, TimeUnit.SECONDS));

		DomainInfo master = domains().getMasterDomain().get();
		// The same request sent to the master's port is refused with the message checked here.
		assertEquals("当前域是主域，不支持此操作", StandaloneDomainTest.post(master.getPort(), query, master.getAccessToken(), null).getString("errmsg"));
	}

	@Test
	void aServiceOfTheNamedDomainAnswersAndAnUnknownDomainIsRefused() {
		// Calls DomainA by name; the expected job list comes from crm, installed in the master's
		// home.
		GetJobResponse response = DomainServiceCall.callService("DomainA", "/os/domain/scheduling/jobs", new Request(), GetJobResponse.class);
		assertEquals(200, response.getErrcode());
		assertEquals(JSON.parseArray("[{'name':'crmJob','cron':'0 0 1 * * ?'}]"), response.getJobs());

		ERPException refused = assertThrows(ERPException.class,
				() -> DomainServiceCall.callService("Nowhere", "/os/domain/scheduling/jobs", new Request(), GetJobResponse.class));
		assertTrue(refused.getMessage().contains("不存在"), refused.getMessage());
	}
}
