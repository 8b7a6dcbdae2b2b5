/*
 * Starts one broker on port 9092 and blocks until killed.
 */
import org.springframework.kafka.test.EmbeddedKafkaZKBroker;

/**
 * Stand-in launcher, not part of the program: starts a real single-node Kafka broker (with its
 * ZooKeeper) from Maven Central's packages on localhost:9092 and holds it until killed.
 */
public class KafkaBroker {

	public static void main(String[] args) throws Exception {
		EmbeddedKafkaZKBroker broker = new EmbeddedKafkaZKBroker(1).kafkaPorts(9092);
		broker.afterPropertiesSet();
		System.out.println("Kafka broker at " + broker.getBrokersAsString());
		Thread.currentThread().join();
	}
}
