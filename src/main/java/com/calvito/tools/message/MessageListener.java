/*
 * Callback contract that receives a message's topic, tag and body as plain strings.
 */
package com.calvito.tools.message;

/**
 * 应用程序消息监听器
 */
public interface MessageListener {

	void onMessage(String topic, String tag, String message);

}
