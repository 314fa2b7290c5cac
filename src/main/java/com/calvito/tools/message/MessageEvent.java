/*
 * Carries one application message as an event: topic, tag and body are fixed at construction and
 * read through getters, and the topic is also passed to the parent event constructor.
 */
package com.calvito.tools.message;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 应用程序消息事件
 */
public class MessageEvent extends ApplicationEvent {
	private String messageTopic;
	private String messageTag;
	private String messageBody;

	public MessageEvent(String messageTopic, String messageTag, String messageBody) {
		super(messageTopic);
		this.messageTopic = messageTopic;
		this.messageTag = messageTag;
		this.messageBody = messageBody;
	}

	public String getMessageTopic() {
		return messageTopic;
	}

	public String getMessageTag() {
		return messageTag;
	}

	public String getMessgeBody() {
		return messageBody;
	}

	@Override
	public String toString() {
		// A null field prints as "null".
		return String.format("MessageEvent[topic=%s, tag=%s, body=%s]", messageTopic, messageTag, messageBody);
	}
}
