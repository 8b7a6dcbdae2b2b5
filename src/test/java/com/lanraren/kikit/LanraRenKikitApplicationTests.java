/*
 * Exercises the program end to end. startProgram runs once and starts two daemon threads: a fake
 * manager on a loopback UDP socket, and main itself, pointed at that socket and the embedded
 * broker. Each test then publishes through the shared producer and checks what reaches the
 * manager, the stat topic or standard output. The commands queue and the pinged latch are shared
 * by all tests and filled by the manager thread, so tests wait on them with timeouts rather than
 * assume when the program acts.
 */
package com.lanraren.kikit;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanraren.kikit.entity.ShadowSocksUser;
import com.lanraren.kikit.netty.KikitNettyServer;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * Runs main on a thread against an embedded broker, with a loopback socket as the Shadowsocks
 * manager: it answers each ping with a stat reply that doesn't parse, then one for 200 ports, and
 * queues every other command it gets.
 */
@EmbeddedKafka(topics = { "hey", "add-user", "del-user", "list-users", "restart-ssserver", "stat" })
@ExtendWith(OutputCaptureExtension.class)
class LanraRenKikitApplicationTests {

	// Holds every non-ping datagram as UTF-8 text, in arrival order.
	private static final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
	// Released once, after the first ping has had both replies sent.
	private static final CountDownLatch pinged = new CountDownLatch(1);
	// Builds {"9000":1024,"9001":1024,...,"9199":1024}, which is 200 entries because the range end
	// is exclusive.
	private static final String STAT = IntStream.range(9000, 9200).mapToObj(port -> "\"" + port + "\":1024")
			.collect(Collectors.joining(",", "{", "}"));
	private static EmbeddedKafkaBroker broker;
	private static Producer<Integer, String> producer;

	@BeforeAll
	static void startProgram(EmbeddedKafkaBroker embeddedBroker) throws Exception {
		broker = embeddedBroker;
		producer = new KafkaProducer<>(KafkaTestUtils.producerProps(broker));
		// Port 0 lets the system pick a free port, which is passed to the program as
		// shadowsocks.manager.port.
		DatagramSocket manager = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (true) {
				// A fresh 1024-byte buffer for each datagram, so a longer command would be cut at
				// 1024 bytes.
				DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
				manager.receive(packet);
				String command = new String(packet.getData(), 0, packet.getLength(), UTF_8);
				if (command.equals("ping")) {
					// The reply that doesn't parse goes first, so the program must get past a
					// parse failure before the good reply arrives.
					for (String reply : new String[] { "stat: oops", "stat: " + STAT }) {
						byte[] stat = reply.getBytes(UTF_8);
						manager.send(new DatagramPacket(stat, stat.length, packet.getSocketAddress()));
					}
					pinged.countDown();
				} else {
					commands.add(command);
				}
			}
		});
		// The earliest offset lets the program read records published before its consumers joined.
		daemon(() -> LanraRenKikitApplication.main(new String[] {
				"--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
				"--spring.kafka.consumer.auto-offset-reset=earliest",
				"--shadowsocks.manager.port=" + manager.getLocalPort() }));
	}

	interface Job {
		void run() throws Exception;
	}

	// Exceptions are printed because nothing can catch them off the test thread; the daemon flag
	// lets the JVM exit while main and the manager loop still run.
	private static void daemon(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void send(String topic, String value) throws Exception {
		// Blocking on get() means the broker has the record before the test starts waiting.
		producer.send(new ProducerRecord<>(topic, value)).get();
	}

	@Test
	void addUserSendsAddCommand() throws Exception {
		send("add-user", "{\"server_port\":8388,\"password\":\"pw\"}");
		// The 60-second wait also covers the program's startup.
		assertEquals("add: {\"server_port\":8388,\"password\":\"pw\"}", commands.poll(60, SECONDS));
		// A KikitNettyServer built directly, not by the running program, must throw
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new KikitNettyServer().addUser(new ShadowSocksUser()));
	}

	@Test
	void delUserSendsRemoveCommandAndSkipsNonNumericPort() throws Exception {
		// The non-numeric port must yield no command, so the first one queued is the remove for
		// 8388.
		send("del-user", "abc");
		send("del-user", "8388");
		assertEquals("remove: {\"server_port\":8388}", commands.poll(60, SECONDS));
		assertThrows(IllegalStateException.class, () -> new KikitNettyServer().delUser(8388));
	}

	@Test
	void loggedOnlyTopicsSendNothing(CapturedOutput output) throws Exception {
		send("hey", "hello");
		send("list-users", "all");
		send("restart-ssserver", "now");
		// These topics send no datagram, so only their log lines show they were handled.
		await().atMost(60, SECONDS).until(() -> output.getOut().contains("received payload")
				&& output.getOut().contains("Kafka listUsers") && output.getOut().contains("Kafka restartSSServer"));
		// A 2-second poll that comes back empty shows none of the three messages reached the
		// manager.
		assertNull(commands.poll(2, SECONDS));
	}

	@Test
	void pingReachesManagerAtStart() throws Exception {
		assertTrue(pinged.await(60, SECONDS));
	}

	@Test
	void statReplyGoesToStatTopicWithWholeNumbers() {
		Consumer<Integer, String> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("stat-reader", "false", broker));
		broker.consumeFromAnEmbeddedTopic(consumer, "stat");
		// A single record means the reply that didn't parse published nothing, and the good one
		// kept 1024 as a whole number.
		assertEquals("{\"host\":\"node1\",\"content\":" + STAT + "}",
				KafkaTestUtils.getSingleRecord(consumer, "stat", Duration.ofSeconds(60)).value());
	}
}
