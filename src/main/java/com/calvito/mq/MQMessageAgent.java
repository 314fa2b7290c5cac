/*
 * Contract for delivering one message, identified by topic and tag, and reporting success.
 */
package com.calvito.mq;

public interface MQMessageAgent {

	boolean processMessage(String topic, String tag, String body);

}
