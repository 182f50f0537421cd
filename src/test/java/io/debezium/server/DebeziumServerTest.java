/*
 * Starts the whole program through TestApp with an HTTP sink and checks its HTTP surface. Each
 * health path must answer 200 with status UP and an unknown path 404. The signals endpoint must
 * answer 202 for a well-formed signal and 400 otherwise. A second test expects start to fail,
 * naming the sink type, when no sink has that name.
 */
package io.debezium.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

public class DebeziumServerTest {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * Sends a GET unless a body is given, in which case the request becomes a JSON POST; the port
     * is read from TestApp on each call.
     */
    private static HttpResponse<String> send(TestApp app, String path, String body) throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + app.port() + path));
        if (body != null) {
            request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(body));
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void shouldAnswerHealthAndPassSignalsToTheEngine() throws Exception {
        // No events are written in this test, so the sink URL is never used.
        try (TestApp app = TestApp.start("debezium.sink.type=http", "debezium.sink.http.url=http://localhost:1/")) {
            for (String path : List.of("/q/health", "/q/health/live", "/q/health/ready", "/q/health/started")) {
                final HttpResponse<String> response = send(app, path, null);
                assertEquals(200, response.statusCode(), path);
                assertTrue(response.body().contains("\"status\": \"UP\""), response.body());
            }
            assertEquals(404, send(app, "/api/nothing", null).statusCode());

            // The data field is itself a JSON string holding an object; after the 202, some log
            // record must contain that inner JSON.
            final String signal = "{\"id\":\"1\",\"type\":\"log\",\"data\":\"{\\\"message\\\":\\\"hello\\\"}\"}";
            assertEquals(202, send(app, "/api/signals", signal).statusCode());
            app.awaitLog("{\"message\":\"hello\"}");
            assertEquals(400, send(app, "/api/signals", "{not json").statusCode());
            // This is valid JSON, but it lacks id and type, so it is rejected just like malformed
            // JSON.
            assertEquals(400, send(app, "/api/signals", "{\"data\":\"x\"}").statusCode());
        }
    }

    @Test
    public void shouldStopTheStartWhenNoSinkHasTheName() {
        final Exception e = assertThrows(RuntimeException.class, () -> TestApp.start("debezium.sink.type=nosuchsink"));
        assertTrue(e.getMessage().contains("'nosuchsink'"), e.getMessage());
    }
}
