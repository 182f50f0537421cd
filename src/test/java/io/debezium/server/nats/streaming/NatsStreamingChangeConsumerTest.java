/*
 * Checks that the nats-streaming sink publishes each event's value to a subject named after its
 * destination, and that start-up fails naming the cluster and URL when nothing answers. A shared
 * start helper fixes the cluster and client ids, so the tests differ only in the URL. Reading uses
 * a separate streaming connection whose subscription replays all stored messages into a queue,
 * which is then drained with a bounded wait.
 */
package io.debezium.server.nats.streaming;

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

import io.debezium.server.TestApp;
import io.nats.streaming.NatsStreaming;
import io.nats.streaming.Options;
import io.nats.streaming.StreamingConnection;
import io.nats.streaming.Subscription;
import io.nats.streaming.SubscriptionOptions;

/**
 * Needs the NATS server at 127.0.0.1:4222 and the STAN stand-in (stubs/stan/start.sh).
 */
public class NatsStreamingChangeConsumerTest {

    private static final String URL = "nats://127.0.0.1:4222";

    /**
     * Both tests use cluster "test-cluster" and client id "debezium-test". The failure message
     * checked below names the same cluster.
     */
    private static TestApp start(String url) throws Exception {
        return TestApp.start("debezium.sink.type=nats-streaming", "debezium.sink.nats-streaming.url=" + url,
                "debezium.sink.nats-streaming.cluster.id=test-cluster", "debezium.sink.nats-streaming.client.id=debezium-test");
    }

    @Test
    public void shouldPublishEachValueToTheSubjectOfItsDestination() throws Exception {
        // The nanoTime prefix keeps each run's subjects separate from those of earlier runs.
        final String prefix = "dbz" + System.nanoTime();
        try (TestApp app = start(URL)) {
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(prefix + ".inventory.orders", "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"r\"}");
            app.event(prefix + ".inventory.customers", "{\"id\":1}", "{\"before\":{\"id\":1},\"op\":\"d\"}");

            // The reader's client id differs from the sink's "debezium-test", and the prefix makes
            // it differ between runs as well.
            final StreamingConnection sc = NatsStreaming.connect("test-cluster", "reader-" + prefix, new Options.Builder().natsUrl(URL).build());
            try {
                // The customers subject must return its two values in the order they were sent.
                assertEquals(List.of("{\"after\":{\"id\":1},\"op\":\"c\"}", "{\"before\":{\"id\":1},\"op\":\"d\"}"),
                        read(sc, prefix + ".inventory.customers", 2));
                assertEquals(List.of("{\"after\":{\"id\":7},\"op\":\"r\"}"), read(sc, prefix + ".inventory.orders", 1));
            }
            finally {
                // The reader connection is closed even when an assertion fails, before the app is
                // closed by the outer try.
                sc.close();
            }
        }
    }

    /**
     * The message handler runs on the client's thread, so it hands each decoded value to this
     * thread through a blocking queue.
     */
    private static List<String> read(StreamingConnection sc, String subject, int count) throws Exception {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        // deliverAllAvailable replays messages published before this subscription existed, which
        // is how events sent earlier are found.
        final Subscription sub = sc.subscribe(subject, msg -> received.add(new String(msg.getData(), StandardCharsets.UTF_8)),
                new SubscriptionOptions.Builder().deliverAllAvailable().build());
        final List<String> values = new ArrayList<>();
        // Makes at most 30 one-second polls and stops as soon as count values are in, so it waits
        // about 30 s at worst. Timeouts yield null and are skipped.
        for (int i = 0; i < 30 && values.size() < count; i++) {
            final String value = received.poll(1, TimeUnit.SECONDS);
            if (value != null) {
                values.add(value);
            }
        }
        // The subscription is closed so the second read on the same connection starts fresh.
        sub.close();
        return values;
    }

    @Test
    public void shouldFailTheStartWithoutNatsServer() {
        // Port 1 is used as an address with no server, so start must throw.
        final RuntimeException e = assertThrows(RuntimeException.class, () -> start("nats://127.0.0.1:1"));
        // The text is matched anywhere in the cause chain, because the sink's message may be
        // wrapped by the start-up code.
        assertTrue(chain(e).contains("nats-streaming sink: cannot connect to NATS Streaming cluster 'test-cluster' at 'nats://127.0.0.1:1'"), chain(e));
    }

    /**
     * Joins the messages of the exception and all its causes, one per line; a null message shows
     * as "null".
     */
    static String chain(Throwable e) {
        final StringBuilder text = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            text.append(e.getMessage()).append('\n');
        }
        return text.toString();
    }
}
