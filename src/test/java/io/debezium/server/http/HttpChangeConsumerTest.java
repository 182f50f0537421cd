/*
 * Runs the program with the HTTP sink against a JDK HttpServer on a free port, which records each
 * request body and replies with the current status. One test posts five events over two runs that
 * share one offset file and expects each value exactly once, in order. The other test makes the
 * endpoint fail and expects no offset file.
 */
package io.debezium.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import io.debezium.server.TestApp;

public class HttpChangeConsumerTest {

    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the server's handler thread reads it.
     */
    private volatile int status = 200;
    private HttpServer endpoint;

    @BeforeEach
    public void startEndpoint() throws Exception {
        endpoint = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpoint.createContext("/", exchange -> {
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // The -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        endpoint.start();
    }

    @AfterEach
    public void stopEndpoint() {
        endpoint.stop(0);
    }

    /**
     * Naming the source and offset files overrides TestApp's new folder, so a second start with
     * the same folder sees the first run's files.
     */
    private String[] properties(Path dir) {
        return new String[]{ "debezium.sink.type=http",
                "debezium.sink.http.url=http://localhost:" + endpoint.getAddress().getPort() + "/events",
                "debezium.source.file=" + dir.resolve("events.jsonl"),
                "debezium.source.offset.storage.file.filename=" + dir.resolve("offsets.dat") };
    }

    private void awaitReceived(int count) throws InterruptedException {
        // Waits up to 30 s for the count, then 300 ms more so that any extra posts arrive before
        // the exact check.
        for (int i = 0; i < 300 && received.size() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(count, received.size(), received.toString());
    }

    @Test
    public void shouldPostEachValueInOrderAndResendNothingAfterRestart() throws Exception {
        final Path dir = Files.createTempDirectory("http-sink");
        try (TestApp app = TestApp.start(properties(dir))) {
            for (int id = 1; id <= 3; id++) {
                app.event("server.inventory.customers", "{\"id\":" + id + "}", "{\"after\":{\"id\":" + id + "},\"op\":\"c\"}");
            }
            awaitReceived(3);
            app.event("server.inventory.customers", "{\"id\":4}", "{\"after\":{\"id\":4},\"op\":\"c\"}");
            awaitReceived(4);
        }
        // Same folder as the first run: five bodies in all means the four earlier events are not
        // posted again.
        try (TestApp app = TestApp.start(properties(dir))) {
            app.event("server.inventory.customers", "{\"id\":5}", "{\"after\":{\"id\":5},\"op\":\"c\"}");
            awaitReceived(5);
        }
        for (int id = 1; id <= 5; id++) {
            // The request body is the event's value JSON alone, without the key.
            assertEquals("{\"after\":{\"id\":" + id + "},\"op\":\"c\"}", received.get(id - 1));
        }
    }

    @Test
    public void shouldFailTheBatchAndCommitNothingWhenTheEndpointFails() throws Exception {
        status = 500;
        final Path dir = Files.createTempDirectory("http-sink");
        try (TestApp app = TestApp.start(properties(dir))) {
            app.event("server.inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            // A log record naming the destination shows that the batch failed.
            app.awaitLog("'server.inventory.customers'");
            // No offset file means nothing was committed.
            assertFalse(Files.exists(dir.resolve("offsets.dat")));
        }
    }
}
