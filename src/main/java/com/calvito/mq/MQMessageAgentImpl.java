/*
 * Delivers messages that arrive as a MessageEvent or through a direct call, and picks the route
 * from the current domain's role. On the master domain the message is wrapped in an MQMessage and
 * published in-process as an MQPublishEvent. On any other domain it is posted as JSON over HTTP to
 * the master domain's publish endpoint, with the master's access token in the headers. Both routes
 * stamp the message with a fresh UUID and the current time.
 */
package com.calvito.mq;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter;
import com.calvito.tools.message.MessageEvent;
import com.calvito.util.DomainUtils;

import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.os.domain.DomainInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class MQMessageAgentImpl implements MQMessageAgent, ApplicationListener<MessageEvent> {

	private static Logger log = LoggerFactory.getLogger(MQMessageAgentImpl.class);
	
	private RestTemplate restTemplate = null;
	
	public MQMessageAgentImpl() {
		restTemplate = new RestTemplate();
		// The FastJson converter goes after the template's default converters so that the master's
		// reply can be read as a JSONObject.
		restTemplate.getMessageConverters().add(new FastJsonHttpMessageConverter());
	}

	@Override
	public void onApplicationEvent(MessageEvent event) {
		// Events that arrive before the server reports itself started are dropped. An exception
		// from delivery is logged at info level and not rethrown, so the publisher of the event
		// never sees it.
		if (ServerStat.getStat().isStarted()) {
			try {
				processMessage(event.getMessageTopic(), event.getMessageTag(), event.getMessgeBody());
			} catch (Exception e) {
				log.info(String.format("消息推送异常：%s", event), e);
			}
		}
	}

	@Override
	public boolean processMessage(String topic, String tag, String body) {
		Objects.requireNonNull(topic, "消息主题不允许为空");
		DomainInfo currentDomain = DomainUtils.getCurrentDomain();
		// A missing current domain gives false instead of an exception. A null topic throws
		// NullPointerException, and so does a missing master domain when this domain is not the
		// master.
		if (currentDomain == null) {
			log.debug(new StringBuilder("消息发送错误，获取当前数字域信息错误：topic=").append(topic).toString());
			return false;
		}
		if (!currentDomain.isMaster()) {
			DomainInfo masterDomain = DomainUtils.getMasterDomain();
			Objects.requireNonNull(masterDomain, "消息推送错误，未查询到主域信息");
			String url = String.format("http://%s:%s/DravedorERP/web/os/mq/publish", masterDomain.getIp(), masterDomain.getPort());
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.add("access_token", masterDomain.getAccessToken());
			requestHeaders.setContentType(MediaType.APPLICATION_JSON_UTF8);
			Map<String, Object> requestBody = new HashMap<>();
			requestBody.put("id", UUID.randomUUID().toString()); // 消息ID
			requestBody.put("topic", topic); // 消息主题
			requestBody.put("tag", tag);	 // 消息标识
			requestBody.put("body", body);	 // 消息主体
			requestBody.put("source", currentDomain.getName());	// 消息发送源
			requestBody.put("timestamp", System.currentTimeMillis());	// 消息时间戳
			try {
				JSONObject response = restTemplate.postForObject(url, new HttpEntity<Map<String, Object>>(requestBody, requestHeaders), JSONObject.class);
				// Only errcode 200 in the reply counts as delivered. Any other code is logged with
				// errmsg and returns false, and a RestClientException also ends in false.
				if (response.getIntValue("errcode") == 200) {
					return true;
				}
				log.error(String.format("消息发送错误：errmsg=%s, message=%s", response.getString("errmsg"), requestBody));
				return false;
			} catch (RestClientException e) {
				log.error(String.format("消息发送错误：%s", requestBody), e);
			}
			return false;
		}
		// The master publishes locally and returns true once the event is handed to
		// ApplicationEventHelper.
		MQMessage message = new MQMessage(UUID.randomUUID().toString(), topic, tag, body, currentDomain.getName(), System.currentTimeMillis());
		ApplicationEventHelper.publishApplicationEvent(new MQPublishEvent(message));
		return true;
	}

}
