/*
 * Handles each UDP datagram that arrives on the manager channel by decoding its payload as UTF-8.
 * A payload beginning with "stat" has the JSON after its prefix parsed into a map of counts, which
 * is forwarded to Kafka through KafkaSender. Every datagram that is handled without an exception
 * is then logged.
 */
package com.lanraren.kikit.netty;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanraren.kikit.kafka.KafkaSender;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class KikitClientHandler extends SimpleChannelInboundHandler<DatagramPacket> {

	private static final Logger log = LogManager.getLogger(KikitClientHandler.class);

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	@Autowired
	private KafkaSender kafkaSender;

	/**
	 * A failure on one datagram is printed; the channel is the program's only one, so it stays open.
	 */
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		cause.printStackTrace();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) throws Exception {
		String response = msg.content().toString(CharsetUtil.UTF_8);
		if (response.startsWith("stat")) {
			// the JSON payload follows a 6-character prefix
			String jsonString = response.substring(6);
			Gson gson = new Gson();
			// Gson needs the TypeToken to keep the Map<String, Long> generic type, which a plain
			// class literal would erase.
			Map<String, Long> content = gson.fromJson(jsonString, new TypeToken<Map<String, Long>>() {}.getType());

			kafkaSender.sendStat(content);
		}
		// Logging comes after forwarding, so a malformed stat payload throws first and reaches
		// exceptionCaught without being logged here.
		log.info("Receive from ssserver: " + response);
	}

}
