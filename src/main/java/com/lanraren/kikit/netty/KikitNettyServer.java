package com.lanraren.kikit.netty;

import com.google.gson.Gson;
import com.lanraren.kikit.entity.ShadowSocksUser;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.CharsetUtil;

import jakarta.annotation.PostConstruct;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Holds the one UDP channel used to send commands to the Shadowsocks manager at the configured
 * host and port.
 */
@Component
public class KikitNettyServer {

	private static final Logger log = LoggerFactory.getLogger(KikitNettyServer.class);

	/**
	 * Bound by bind() when the bean is initialised, before the scheduler or a listener can send on it.
	 */
	private Channel channel;

	private EventLoopGroup group;

	@Autowired
	private KikitClientHandler kikitHandler;

	@Value("${shadowsocks.manager.host}")
	private String ssManagerHost;
	@Value("${shadowsocks.manager.port}")
	private Integer ssManagerPort;

	@PostConstruct
	public void bind() throws InterruptedException {
		log.info("KikitNettyServer try to start!");
		group = new NioEventLoopGroup();
		Bootstrap b = new Bootstrap();
		// a stat reply for many ports is longer than Netty's default 2048-byte datagram buffer
		b.group(group).channel(NioDatagramChannel.class)
				.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(65535)).handler(kikitHandler);

		// Port 0 lets the OS pick a free local port; manager replies come back to it and reach
		// kikitHandler.
		channel = b.bind(0).sync().channel();
	}

	public void start() throws Exception {
		try {
			log.info("KikitNettyServer start at {}", new Date());
			// keep the calling thread alive while the channel runs
			while (true) {
				TimeUnit.SECONDS.sleep(1);
			}
		} finally {
			group.shutdownGracefully();
			log.info("KikitNettyServer close at {}", new Date());
		}
	}
	
	/**
	 * Synchronized so that commands from Kafka and the ping go out one at a time; sync() waits for
	 * each write. A failed add or remove is rethrown to the Kafka listener; a failed ping is printed.
	 */
	public synchronized void addUser(ShadowSocksUser user) {
		Gson gson = new Gson();
		StringBuilder data = new StringBuilder();
		data.append("add: ").append(gson.toJson(user));

		log.info("Send to ssserver: {}", data.toString());
		try {
			channel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer(data.toString(), CharsetUtil.UTF_8),
					new InetSocketAddress(ssManagerHost, ssManagerPort))).sync();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * A port of 8388 sends remove: {"server_port":8388}.
	 */
	public synchronized void delUser(Integer port) {
		try {
			channel.writeAndFlush(new DatagramPacket(
					Unpooled.copiedBuffer("remove: {\"server_port\":" + port + "}", CharsetUtil.UTF_8),
					new InetSocketAddress(ssManagerHost, ssManagerPort))).sync();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs every 600000 ms, i.e. every 10 minutes, starting as soon as scheduling is up.
	 */
	@Scheduled(fixedRate = 1000 * 60 * 10)
	public synchronized void sendPing() {
		log.info("fixedRate send ping to ssserver at {}", new Date());
		try {
			channel.writeAndFlush(new DatagramPacket(Unpooled.copiedBuffer("ping", CharsetUtil.UTF_8),
					new InetSocketAddress(ssManagerHost, ssManagerPort))).sync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
