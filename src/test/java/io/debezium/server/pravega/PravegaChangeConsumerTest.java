package io.debezium.server.pravega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import io.debezium.server.TestApp;
import io.pravega.client.ClientConfig;
import io.pravega.client.EventStreamClientFactory;
import io.pravega.client.admin.ReaderGroupManager;
import io.pravega.client.admin.StreamManager;
import io.pravega.client.stream.EventStreamReader;
import io.pravega.client.stream.ReaderConfig;
import io.pravega.client.stream.ReaderGroupConfig;
import io.pravega.client.stream.ScalingPolicy;
import io.pravega.client.stream.Stream;
import io.pravega.client.stream.StreamConfiguration;
import io.pravega.client.stream.impl.UTF8StringSerializer;

/**
 * Needs the Pravega of stubs/pravega/start.sh with its controller on 127.0.0.1:9090.
 */
public class PravegaChangeConsumerTest {

    /**
     * Used both by the test's admin and reader clients and in the sink's configuration.
     */
    private static final URI CONTROLLER = URI.create("tcp://127.0.0.1:9090");
    private static final String CUSTOMERS = "server.inventory.customers";
    private static final String ORDERS = "server.inventory.orders";

    /**
     * Runs once with transactional writes off and once with them on; the expected results are the
     * same.
     */
    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    public void shouldWriteEachValueToTheStreamOfItsDestinationInOrderPerKey(boolean transaction) throws Exception {
        // Only these two streams exist in the new scope.
        final String scope = createScope(CUSTOMERS, ORDERS);
        try (TestApp app = TestApp.start("debezium.sink.type=pravega", "debezium.sink.pravega.controller.uri=" + CONTROLLER,
                "debezium.sink.pravega.scope=" + scope, "debezium.sink.pravega.transaction=" + transaction)) {
            // Both customer events carry key id 1. With two segments per stream, the order check
            // below depends on events with the same key being kept in order.
            app.event(CUSTOMERS, "{\"id\":1}", "{\"after\":{\"name\":\"Anne\"},\"op\":\"c\"}");
            app.event(ORDERS, "{\"id\":7}", "{\"after\":{\"customer\":1},\"op\":\"c\"}");
            app.event(CUSTOMERS, "{\"id\":1}", "{\"after\":{\"name\":\"Anna\"},\"op\":\"u\"}");
            // "Anne" must come before "Anna", in the order they were sent.
            assertEquals(List.of("{\"after\":{\"name\":\"Anne\"},\"op\":\"c\"}", "{\"after\":{\"name\":\"Anna\"},\"op\":\"u\"}"), read(scope, CUSTOMERS, 2));
            assertEquals(List.of("{\"after\":{\"customer\":1},\"op\":\"c\"}"), read(scope, ORDERS, 1));
        }
    }

    @Test
    public void shouldFailTheBatchNamingTheStreamThatCannotBeWritten() throws Exception {
        // createScope() with no arguments makes a scope without streams, so any destination is
        // missing.
        try (TestApp app = TestApp.start("debezium.sink.type=pravega", "debezium.sink.pravega.controller.uri=" + CONTROLLER,
                "debezium.sink.pravega.scope=" + createScope())) {
            app.event("server.inventory.missing", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            // The log line must name the destination that could not be written.
            app.awaitLog("Failed to write to Pravega stream 'server.inventory.missing'");
        }
    }

    @Test
    public void shouldFailTheStartNamingTheControllerWhenNothingIsThere() throws Exception {
        // Binding port 0 gets a free port from the system. The socket is closed at once, so
        // nothing should be listening there when the sink connects.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // close() is chained so that, if start were to succeed, the app would not stay running;
        // the assertion expects start itself to throw.
        final Exception e = assertThrows(Exception.class, () -> TestApp.start("debezium.sink.type=pravega",
                "debezium.sink.pravega.controller.uri=tcp://127.0.0.1:" + port, "debezium.sink.pravega.scope=debezium").close());
        final StringBuilder messages = new StringBuilder();
        // Collects the messages of the exception and all its causes, so the controller message is
        // found even when it is wrapped.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("No Pravega controller answers at tcp://127.0.0.1:" + port), messages.toString());
    }

    /** A new scope with the streams (two segments each). */
    private static String createScope(String... streams) {
        // nanoTime makes the scope name unique per run, so streams and events of earlier runs are
        // not seen.
        final String scope = "test" + System.nanoTime();
        try (StreamManager manager = StreamManager.create(CONTROLLER)) {
            manager.createScope(scope);
            for (String stream : streams) {
                // ScalingPolicy.fixed(2) gives each stream exactly two segments.
                manager.createStream(scope, stream, StreamConfiguration.builder().scalingPolicy(ScalingPolicy.fixed(2)).build());
            }
        }
        return scope;
    }

    /** Reads the stream from its start with a Pravega reader until it has the count of events or 30 s have passed. */
    private static List<String> read(String scope, String stream, int count) {
        final List<String> events = new ArrayList<>();
        // Both clients are closed when reading ends, the factory first and the group manager last.
        try (ReaderGroupManager groups = ReaderGroupManager.withScope(scope, CONTROLLER);
                EventStreamClientFactory factory = EventStreamClientFactory.withScope(scope, ClientConfig.builder().controllerURI(CONTROLLER).build())) {
            // The reader group takes the stream's name and covers only that one stream of the
            // scope.
            groups.createReaderGroup(stream, ReaderGroupConfig.builder().stream(Stream.of(scope, stream)).build());
            try (EventStreamReader<String> reader = factory.createReader("reader", stream, new UTF8StringSerializer(), ReaderConfig.builder().build())) {
                // Makes at most 30 reads with a 1000 ms timeout each and stops once count events
                // are in. getEvent() is null when no event arrived in time, and such results are
                // skipped.
                for (int i = 0; i < 30 && events.size() < count; i++) {
                    final String event = reader.readNextEvent(1000).getEvent();
                    if (event != null) {
                        events.add(event);
                    }
                }
            }
        }
        return events;
    }

}
