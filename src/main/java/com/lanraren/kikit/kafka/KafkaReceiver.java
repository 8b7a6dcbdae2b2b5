/*
 * Turns Kafka messages into commands for the shared KikitNettyServer, which sends them over its
 * UDP channel to the configured manager address. Add-user records are parsed from JSON into a
 * ShadowSocksUser, and delete-user records are parsed into a port number. The other listeners only
 * log the record.
 */
package com.lanraren.kikit.kafka;

import com.google.gson.Gson;
import com.lanraren.kikit.entity.ShadowSocksUser;
import com.lanraren.kikit.netty.KikitNettyServer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.annotation.KafkaListener;
import org.springframework.stereotype.Component;

@Component
public class KafkaReceiver {
	
	private static final Logger log = LogManager.getLogger(KafkaReceiver.class);

	@Autowired
	private KikitNettyServer kikitServer;

	@KafkaListener(topics = "hey")
	public void receive(ConsumerRecord<?, ?> consumerRecord) {
		log.info("received payload ='{}'", consumerRecord.toString());
		
	}

	@KafkaListener(topics = "${kafka.topic.add-user}")
	public void addUser(ConsumerRecord<?, ?> consumerRecord) {
		log.info("Kafka addUser ='{}'", consumerRecord.toString());
		// The cast expects string-valued records; any other value type throws ClassCastException
		// before anything is sent.
		String json = (String) consumerRecord.value();

		ShadowSocksUser user = new Gson().fromJson(json, ShadowSocksUser.class);
		kikitServer.addUser(user);
	}
	
	@KafkaListener(topics = "${kafka.topic.del-user}")
	public void delUser(ConsumerRecord<?, ?> consumerRecord) {
		log.info("Kafka delUser ='{}'", consumerRecord.toString());
		// A value of "8388" becomes port 8388; a non-numeric value throws NumberFormatException,
		// so no remove command goes out.
		Integer port = Integer.parseInt((String)consumerRecord.value());
		kikitServer.delUser(port);
	}

	@KafkaListener(topics = "${kafka.topic.list-users}")
	public void listUsers(ConsumerRecord<?, ?> consumerRecord) {
		log.info("Kafka listUsers ='{}'", consumerRecord.toString());
	}

	@KafkaListener(topics = "${kafka.topic.restart-ssserver}")
	public void restartSSServer(ConsumerRecord<?, ?> consumerRecord) {
		log.info("Kafka restartSSServer ='{}'", consumerRecord.toString());
	}
}
