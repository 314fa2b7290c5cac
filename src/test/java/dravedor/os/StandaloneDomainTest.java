/*
 * Boots the platform once for all tests, from a home that has no domain-configuration, and keeps
 * the current domain's access token for the HTTP calls. A listener puts the message of every
 * MQPublishEvent into the shared published queue. The tests then check three things: the single
 * default master domain; that messages reach that queue from the MQ agent, from application events
 * and from the publish endpoint; and the scheduling endpoints, with job results caught by
 * rebinding SchedulingAdmin. The server, the token and the queue are shared across tests, and
 * stop() shuts the server down after the last one.
 */
package dravedor.os;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calvito.TestSupport;
import com.calvito.core.ApplicationManager;
import com.calvito.mq.MQMessage;
import com.calvito.mq.MQMessageAgent;
import com.calvito.mq.MQPublishEvent;
import com.calvito.tools.message.MessageEvent;

import dravedor.erp.framework.core.DravedorServer;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.os.domain.DomainInfo;
import dravedor.os.domain.DomainManager;
import dravedor.os.scheduling.SchedulingAdmin;
import dravedor.os.web.model.TriggerJobResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 20 (stand-alone domain), 21 (messages on the master) and 22 (scheduling): a platform without domain-configuration. */
class StandaloneDomainTest {
	/**
	 * Holds the message of each MQPublishEvent seen since the boot. The tests take the oldest
	 * entry with poll and a timeout, and poll returns null when nothing arrives in time.
	 */
	private static final BlockingQueue<MQMessage> published = new LinkedBlockingQueue<>();
	private static String token;

	@BeforeAll
	static void boot() throws Exception {
		TestSupport.boot(TestSupport.newHome(""));
		// Read once after the boot. It is sent as the access_token header by each authorised
		// request below.
		token = ObjectContainer.getInstance(DomainManager.class).getCurrentDomain().get().getAccessToken();
		ApplicationEventHelper.addApplicationListener(new ApplicationListener<MQPublishEvent>() {
			@Override
			public void onApplicationEvent(MQPublishEvent event) {
				published.add(event.getMessage());
			}
		});
	}

	@AfterAll
	static void stop() throws Exception {
		DravedorServer.stop();
	}

	/** POSTs the body (JSON, or none) to the platform at the port, with the access token when given. */
	static JSONObject post(int port, String path, String accessToken, Object body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/DravedorERP/web" + path).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		// A null token sends no header at all, which the scheduling test uses to check the refusal
		// of unauthenticated calls.
		if (accessToken != null)
			connection.setRequestProperty("access_token", accessToken);
		try (OutputStream output = connection.getOutputStream()) {
			// A null body is still written, as zero bytes, so every request is a POST with a body,
			// even when it is empty.
			output.write(body == null ? new byte[0] : JSON.toJSONBytes(body));
		}
		// HttpURLConnection throws from getInputStream on a status of 400 or more. The refusals
		// checked below therefore pass only when the platform answers them with a success status
		// and puts errcode and errmsg in the JSON body.
		try (InputStream input = connection.getInputStream()) {
			return JSON.parseObject(IOUtils.toString(input, StandardCharsets.UTF_8));
		}
	}

	static JSONObject post(String path, String accessToken, Object body) throws IOException {
		// Uses the port the connector actually bound, so it also works when the platform was
		// started on port 0.
		return post(DravedorServer.getPort(), path, accessToken, body);
	}

	@Test
	void withoutDomainConfigurationOneMasterDomainRunsOnTheContainersPort() {
		DomainManager domainManager = ObjectContainer.getInstance(DomainManager.class);
		DomainInfo current = domainManager.getCurrentDomain().get();
		assertEquals("DefaultDomain", current.getName());
		assertEquals("127.0.0.1", current.getIp());
		assertEquals(DravedorServer.getPort(), current.getPort());
		assertTrue(current.isMaster());
		assertFalse(token.isEmpty());
		// The current domain and the master domain report the same token, which ties the one
		// current domain to the master.
		assertEquals(token, domainManager.getMasterDomain().get().getAccessToken());
		assertEquals(1, domainManager.getAllDomain().size());
	}

	@Test
	void onTheMasterMessagesArePublishedAndAWrongTokenIsRefused() throws Exception {
		assertTrue(ObjectContainer.getInstance(MQMessageAgent.class).processMessage("order", "created", "{\"no\":1}"));
		MQMessage message = published.poll(5, TimeUnit.SECONDS);
		// Topic, tag, body and source are joined with slashes so that one assertion checks all
		// four. The source is the default domain's name.
		assertEquals("order/created/{\"no\":1}/DefaultDomain", message.getTopic() + "/" + message.getTag() + "/" + message.getBody() + "/" + message.getSource());

		// A MessageEvent published inside the application also ends up as an MQ publish; only its
		// tag is checked.
		ApplicationEventHelper.publishApplicationEvent(new MessageEvent("order", "paid", "2"));
		assertEquals("paid", published.poll(5, TimeUnit.SECONDS).getTag());

		// The message names another domain as its source and is posted as if forwarded to the
		// master. Its id is checked at the receiving end.
		MQMessage posted = new MQMessage("m-1", "stock", "low", "3", "DomainB", System.currentTimeMillis());
		assertEquals(200, post("/os/mq/publish", token, posted).getIntValue("errcode"));
		assertEquals("m-1", published.poll(5, TimeUnit.SECONDS).getId());

		// The same message with a wrong token is answered with an error message in the body. The
		// 200 ms poll that follows shows that nothing was published.
		JSONObject refused = post("/os/mq/publish", "wrong", posted);
		assertEquals("访问令牌错误", refused.getString("errmsg"));
		assertNull(published.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void jobsAreListedTriggeredReportedToTheMasterAndDroppedWithTheirApplication() throws Exception {
		ApplicationManager manager = ObjectContainer.getInstance(ApplicationManager.class);
		// Installs a demo application named plan, built into a temporary package folder, whose one
		// job is what the scheduling endpoints list and run.
		manager.installApplication(TestSupport.gpk(Files.createTempDirectory("packages").toFile(), "plan", "1.0", 30, TestSupport.demoEntities("plan")), null);
		BlockingQueue<TriggerJobResponse> callbacks = new LinkedBlockingQueue<>();
		// Replaces SchedulingAdmin with a lambda that queues each TriggerJobResponse. Job results
		// therefore land in callbacks instead of being reported elsewhere, and the test can wait
		// for them.
		ObjectContainer.bind(SchedulingAdmin.class, (SchedulingAdmin) callbacks::add);

		JSONObject jobs = post("/os/domain/scheduling/jobs", token, null);
		assertEquals(200, jobs.getIntValue("errcode"));
		// fastjson accepts the single-quoted JSON here. The list must contain exactly planJob with
		// its cron expression.
		assertEquals(JSON.parseArray("[{'name':'planJob','cron':'0 0 1 * * ?'}]"), jobs.getJSONArray("jobs"));
		assertTrue(post("/os/domain/scheduling/jobs", null, null).getString("errmsg").startsWith("拒绝访问"));

		// errcode 200 only acknowledges the trigger. The job's result arrives on its own through
		// SchedulingAdmin, so the test waits up to 10 s for it. The demo job's effect is then
		// checked through the plan.job system property, which matches the mode passed.
		assertEquals(200, post("/os/domain/scheduling/triggerJob", token, trigger("t1", "planJob", "ok")).getIntValue("errcode"));
		TriggerJobResponse done = callbacks.poll(10, TimeUnit.SECONDS);
		assertEquals("t1", done.getTriggerId());
		assertEquals(200, done.getErrcode());
		assertNotNull(done.getDuration());
		assertEquals("ok", System.getProperty("plan.job"));

		// With mode fail, the callback carries errcode 500, and its errmsg contains both the
		// failure text and a stack-trace line (a tab followed by "at ").
		post("/os/domain/scheduling/triggerJob", token, trigger("t2", "planJob", "fail"));
		TriggerJobResponse failed = callbacks.poll(10, TimeUnit.SECONDS);
		assertEquals(500, failed.getErrcode());
		assertTrue(failed.getErrmsg().contains("任务失败") && failed.getErrmsg().contains("\tat "), failed.getErrmsg());

		// Once the application is disabled, its job leaves the listing. A trigger by name is then
		// answered through the callback with 500 and a not-found message naming planJob.
		manager.disableApplication("plan");
		assertTrue(post("/os/domain/scheduling/jobs", token, null).getJSONArray("jobs").isEmpty());
		post("/os/domain/scheduling/triggerJob", token, trigger("t3", "planJob", "ok"));
		TriggerJobResponse unknown = callbacks.poll(10, TimeUnit.SECONDS);
		assertEquals(500, unknown.getErrcode());
		assertTrue(unknown.getErrmsg().contains("调度任务【planJob】未找到"), unknown.getErrmsg());
	}

	/**
	 * Builds the triggerJob body: the trigger id echoed back in the callback, the job name, and a
	 * params map holding only the mode.
	 */
	private static JSONObject trigger(String triggerId, String jobName, String mode) {
		JSONObject request = new JSONObject();
		request.put("triggerId", triggerId);
		request.put("jobName", jobName);
		request.put("params", Collections.singletonMap("mode", mode));
		return request;
	}
}
