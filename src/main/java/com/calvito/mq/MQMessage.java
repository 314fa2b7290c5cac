/*
 * Holds one message as a plain mutable bean with an id, topic, tag, body, source and a long
 * timestamp. It is filled either through the all-fields constructor or through the no-argument
 * constructor and the setters, which do no checks.
 */
package com.calvito.mq;

/**
 * 消息
 */
public class MQMessage {
	private String id;
	private String topic;
	private String tag;
	private String body;
	private String source;
	private long timestamp;

	public MQMessage() {
	}

	public MQMessage(String id, String topic, String tag, String body, String source, long timestamp) {
		this.id = id;
		this.topic = topic;
		this.tag = tag;
		this.body = body;
		this.source = source;
		this.timestamp = timestamp;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		// Lists every field except body, and prints the timestamp as its plain number.
		return String.format("MQMessage[id=%s, topic=%s, tag=%s, source=%s, timestamp=%s]", id, topic, tag, source, timestamp);
	}
}
