/*
 * Publishes statistics to Kafka: sendStat wraps a map of counts with this server's configured host
 * in a StatEntity and sends it as JSON on the "stat" topic.
 */
package com.lanraren.kikit.kafka;

import com.google.gson.Gson;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Component;

@Component
public class KafkaSender {

	private static final Logger log = LogManager.getLogger(KafkaSender.class);

	@Autowired
	private KafkaTemplate<String, String> kafkaTemplate;

	@Value("${server.host}")
	private String host;

	private void send(String topic, String payload) {
		log.info("sending topick={}, payload={}", topic, payload);
		// KafkaTemplate.send is asynchronous and its result is not awaited, so a broker failure
		// does not reach the caller.
		kafkaTemplate.send(topic, payload);
	}

	public void sendStat(Map<String, Long> content) {
		StatEntity stat = new StatEntity();
		stat.setHost(host);
		stat.setContent(content);

		send("stat", new Gson().toJson(stat));
	}

	public void sendSSServerStat() {

	}

	public void sendPullUsers() {
	}
}
