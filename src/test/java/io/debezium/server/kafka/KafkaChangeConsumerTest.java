/*
 * Runs the Kafka sink against a local broker and reads the topics back with a plain consumer. Each
 * event must reach the topic named by its destination with its key, value and headers, and a
 * tombstone must become a null value. With an unreachable broker, sending must fail within the
 * short producer timeouts set here.
 */
package io.debezium.server.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

public class KafkaChangeConsumerTest {

    private static final String SERIALIZER = "org.apache.kafka.common.serialization.StringSerializer";

    /**
     * Sets the bootstrap servers and String serializers for key and value, then appends any extra
     * properties.
     */
    private static TestApp start(String bootstrap, String... more) throws Exception {
        final List<String> properties = new ArrayList<>(List.of("debezium.sink.type=kafka",
                "debezium.sink.kafka.producer.bootstrap.servers=" + bootstrap,
                "debezium.sink.kafka.producer.key.serializer=" + SERIALIZER,
                "debezium.sink.kafka.producer.value.serializer=" + SERIALIZER));
        properties.addAll(List.of(more));
        return TestApp.start(properties.toArray(new String[0]));
    }

    @Test
    public void shouldSendEachEventToTheTopicOfItsDestination() throws Exception {
        // KAFKA_PORT overrides the default broker port 9092.
        final String bootstrap = "127.0.0.1:" + System.getenv().getOrDefault("KAFKA_PORT", "9092");
        // The nanoTime suffix gives fresh topics on each run, so records from earlier runs are not
        // read.
        final String a = "server.inventory.customers" + System.nanoTime();
        final String b = "server.inventory.orders" + System.nanoTime();
        try (TestApp app = start(bootstrap)) {
            app.event(a, "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            // Written by hand because event writes only destination, key and value, while this
            // line adds a headers object. The file exists by now, so APPEND alone suffices.
            Files.writeString(app.source(), "{\"destination\":\"" + b + "\",\"key\":{\"id\":7},\"value\":{\"after\":{\"id\":7},\"op\":\"r\"},"
                    + "\"headers\":{\"h\":\"v\"}}\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            app.event(a, "{\"id\":1}", null);

            final Properties props = new Properties();
            props.put("bootstrap.servers", bootstrap);
            // earliest makes the consumer read records that were produced before it started.
            props.put("auto.offset.reset", "earliest");
            final List<String> received = new ArrayList<>();
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
                // assign takes partition 0 of each topic directly, with no consumer group.
                consumer.assign(List.of(new TopicPartition(a, 0), new TopicPartition(b, 0)));
                // Polls up to 30 times for 1 s each, stopping once three records have arrived.
                for (int i = 0; i < 30 && received.size() < 3; i++) {
                    for (ConsumerRecord<String, String> r : consumer.poll(Duration.ofSeconds(1))) {
                        // A header h appears as " h=v"; records without it get no suffix.
                        final String headers = r.headers().lastHeader("h") == null ? "" : " h=" + new String(r.headers().lastHeader("h").value());
                        received.add(r.topic() + " " + r.key() + " " + r.value() + headers);
                    }
                }
            }
            // Filtered per topic because order across the two topics is not fixed; the tombstone's
            // null value prints as null.
            assertEquals(List.of(a + " {\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", a + " {\"id\":1} null"),
                    received.stream().filter(r -> r.startsWith(a + " ")).toList());
            assertEquals(List.of(b + " {\"id\":7} {\"after\":{\"id\":7},\"op\":\"r\"} h=v"),
                    received.stream().filter(r -> r.startsWith(b + " ")).toList());
        }
    }

    @Test
    public void shouldFailTheBatchWhenTheBrokerIsDown() throws Exception {
        final int closedPort;
        // Binds a free port and closes it at once, so the broker address points at a port that was
        // just released.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Short producer timeouts make the send fail within seconds; the check below allows 10 s.
        try (TestApp app = start("127.0.0.1:" + closedPort, "debezium.sink.kafka.producer.delivery.timeout.ms=3000",
                "debezium.sink.kafka.producer.request.timeout.ms=2000")) {
            final long started = System.currentTimeMillis();
            app.event("server.inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.awaitLog("Failed to send record to 'server.inventory.customers'");
            assertTrue(System.currentTimeMillis() - started < 10_000);
        }
    }
}
