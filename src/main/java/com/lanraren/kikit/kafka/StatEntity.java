/*
 * Filled through its two setters, then serialized into the stat topic's message.
 */
package com.lanraren.kikit.kafka;

import java.util.Map;

/**
 * The traffic counters of one node, sent to the "stat" topic as {"host":...,"content":{...}}.
 */
public class StatEntity {

	private String host;

	/**
	 * Keys are ports as text, and Long keeps counts whole, e.g. 1024.
	 */
	private Map<String, Long> content;

	public void setHost(String host) {
		this.host = host;
	}

	public void setContent(Map<String, Long> content) {
		this.content = content;
	}
}
