/*
 * Event that carries an MQMessage, both as its source and as a typed payload for listeners.
 */
package com.calvito.mq;

import dravedor.erp.framework.event.ApplicationEvent;

/**
 * 应用程序消息广播
 */
public class MQPublishEvent extends ApplicationEvent {

	private MQMessage message;

	public MQPublishEvent(MQMessage message) {
		super(message);
		this.message = message;
	}
	
	public MQMessage getMessage() {
		return this.message;
	}
	
}
