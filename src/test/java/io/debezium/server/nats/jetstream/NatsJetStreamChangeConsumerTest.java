/*
 * Checks that the nats-jetstream sink publishes each event's value to a subject named after its
 * destination, and that start-up fails with a clear message when no NATS server answers. The
 * publishing test lets the sink create a stream over a per-run subject prefix, sends three events,
 * then reads each subject back through JetStream subscriptions on the test's own connection. The
 * failure test searches the whole cause chain of the thrown exception for the sink's message.
 */
package io.debezium.server.nats.jetstream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;
import io.nats.client.Connection;
import io.nats.client.JetStreamSubscription;
import io.nats.client.Message;
import io.nats.client.Nats;

public class NatsJetStreamChangeConsumerTest {

    private static final String URL = "nats://127.0.0.1:4222";

    @Test
    public void shouldPublishEachValueToTheSubjectOfItsDestination() throws Exception {
        // The nanoTime prefix keeps each run's subjects apart. The wildcard subject prefix + ".>"
        // makes the created stream cover every subject below the prefix, including both
        // destinations used here.
        final String prefix = "dbz" + System.nanoTime();
        try (TestApp app = TestApp.start("debezium.sink.type=nats-jetstream", "debezium.sink.nats-jetstream.url=" + URL,
                "debezium.sink.nats-jetstream.create-stream=true", "debezium.sink.nats-jetstream.subjects=" + prefix + ".>");
                Connection nc = Nats.connect(URL)) {
            // Two events go to the customers subject and one to orders. The keys are sent but
            // never checked; only values are compared.
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(prefix + ".inventory.orders", "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"r\"}");
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"before\":{\"id\":1},\"op\":\"d\"}");

            // Both customer values must come back in publish order.
            assertEquals(List.of("{\"after\":{\"id\":1},\"op\":\"c\"}", "{\"before\":{\"id\":1},\"op\":\"d\"}"),
                    read(nc, prefix + ".inventory.customers", 2));
            assertEquals(List.of("{\"after\":{\"id\":7},\"op\":\"r\"}"), read(nc, prefix + ".inventory.orders", 1));
        }
    }

    /**
     * Subscribing after the events were published works because the stream keeps the messages and
     * the new JetStream subscription receives them from the stream.
     */
    private static List<String> read(Connection nc, String subject, int count) throws Exception {
        final JetStreamSubscription sub = nc.jetStream().subscribe(subject);
        final List<String> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Waits up to 30 s for each message. On timeout the result is null and is skipped, so
            // the returned list is shorter and the caller's assertEquals shows what did arrive.
            final Message msg = sub.nextMessage(Duration.ofSeconds(30));
            if (msg != null) {
                values.add(new String(msg.getData(), StandardCharsets.UTF_8));
                // Each message is acknowledged once read.
                msg.ack();
            }
        }
        // Unsubscribing leaves the next call on the same connection free to make its own
        // subscription.
        sub.unsubscribe();
        return values;
    }

    @Test
    public void shouldFailTheStartWithoutNatsServer() {
        // Port 1 is used as an address where no NATS server is expected, so start must throw.
        final RuntimeException e = assertThrows(RuntimeException.class, () -> TestApp.start("debezium.sink.type=nats-jetstream",
                "debezium.sink.nats-jetstream.url=nats://127.0.0.1:1"));
        // The sink's message may sit on a wrapped cause, so the whole chain is searched. The chain
        // is also passed as the failure text.
        assertTrue(chain(e).contains("nats-jetstream sink: cannot set up NATS JetStream at 'nats://127.0.0.1:1'"), chain(e));
    }

    /**
     * Joins the message of the exception and of each cause, one per line. A null message is
     * appended as the text "null".
     */
    static String chain(Throwable e) {
        final StringBuilder text = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            text.append(e.getMessage()).append('\n');
        }
        return text.toString();
    }
}
