/*
 * Tests the rabbitmqstream sink against the broker's stream port. Events sent to two destinations
 * must end up in one stream per destination, with the key as message id and the value as body, and
 * are read back from the first offset. A wrong password must make the start fail. The nanoTime
 * prefix keeps each run's streams apart, and the test deletes its streams at the end.
 */
package io.debezium.server.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.rabbitmq.stream.Consumer;
import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.OffsetSpecification;

import io.debezium.server.TestApp;

/**
 * Needs the RabbitMQ at 127.0.0.1 (guest/guest) with its stream plugin on port 5552 (stubs/rabbitmq/start.sh).
 */
public class RabbitMqStreamNativeChangeConsumerTest {

    /**
     * The configuration names no stream; the test below expects one stream per event destination.
     */
    private static TestApp start(String password) throws Exception {
        return TestApp.start("debezium.sink.type=rabbitmqstream", "debezium.sink.rabbitmqstream.connection.host=localhost",
                "debezium.sink.rabbitmqstream.connection.port=5552", "debezium.sink.rabbitmqstream.connection.username=guest",
                "debezium.sink.rabbitmqstream.connection.password=" + password);
    }

    @Test
    public void shouldSendEachValueToTheStreamOfItsDestination() throws Exception {
        final String prefix = "dbz" + System.nanoTime();
        try (TestApp app = start("guest"); Environment env = Environment.builder().host("localhost").port(5552).build()) {
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(prefix + ".inventory.orders", "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"r\"}");
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"before\":{\"id\":1},\"op\":\"d\"}");

            // customers received two events, so two are awaited and must come back in send order;
            // orders received one.
            assertEquals(List.of("{\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", "{\"id\":1} {\"before\":{\"id\":1},\"op\":\"d\"}"),
                    read(env, prefix + ".inventory.customers", 2));
            assertEquals(List.of("{\"id\":7} {\"after\":{\"id\":7},\"op\":\"r\"}"), read(env, prefix + ".inventory.orders", 1));
            // Reached only when both assertions pass, so a failure leaves the streams behind; the
            // per-run prefix keeps them from clashing with later runs.
            env.deleteStream(prefix + ".inventory.customers");
            env.deleteStream(prefix + ".inventory.orders");
        }
    }

    /**
     * First waits up to about 30 seconds (300 × 100 ms) for the stream to exist, since it appears
     * only after the sink has sent to it. It then consumes from the first offset; the client's
     * handler thread pushes "id body" strings onto a blocking queue. Each of the count polls waits
     * up to 30 seconds, and a timed-out poll adds nothing, so missing messages show as a short
     * list in the assertion rather than an exception.
     */
    private static List<String> read(Environment env, String stream, int count) throws Exception {
        for (int i = 0; i < 300 && !env.streamExists(stream); i++) {
            Thread.sleep(100);
        }
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final Consumer consumer = env.consumerBuilder().stream(stream).offset(OffsetSpecification.first())
                .messageHandler((context, msg) -> received.add(msg.getProperties().getMessageIdAsString() + " "
                        + new String(msg.getBodyAsBinary(), StandardCharsets.UTF_8)))
                .build();
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            final String value = received.poll(30, TimeUnit.SECONDS);
            if (value != null) {
                values.add(value);
            }
        }
        // Closing stops further deliveries; anything beyond count stays in the local queue and is
        // dropped with it.
        consumer.close();
        return values;
    }

    @Test
    public void shouldFailTheStartWithWrongCredentials() {
        final RuntimeException e = assertThrows(RuntimeException.class, () -> start("wrong"));
        final String text = chain(e);
        assertTrue(text.contains("rabbitmqstream sink: cannot connect to RabbitMQ stream port at localhost:5552") && text.contains("AUTHENTICATION_FAILURE"),
                text);
    }

    /**
     * Joins the message of e and each of its causes, one per line, so the assertion sees text from
     * anywhere in the chain.
     */
    static String chain(Throwable e) {
        final StringBuilder text = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            text.append(e.getMessage()).append('\n');
        }
        return text.toString();
    }
}
