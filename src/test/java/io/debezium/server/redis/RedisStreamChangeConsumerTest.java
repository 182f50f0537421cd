/*
 * Tests the redis sink against a local Redis. Two events to redistest.a and one to redistest.b
 * must each become a stream entry whose single field maps the key to the value, with a null value
 * written as the configured text gone. A start with an address where no server listens must fail
 * with that address in its messages.
 */
package io.debezium.server.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.resps.StreamEntry;

/**
 * Needs the machine's Redis on 127.0.0.1:6379.
 */
public class RedisStreamChangeConsumerTest {

    @Test
    public void shouldAddEachEventToTheStreamOfItsDestination() throws Exception {
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // Clears both streams first so entries from earlier runs don't appear in the xrange
            // results.
            jedis.del("redistest.a", "redistest.b");
            try (TestApp app = TestApp.start("debezium.sink.type=redis", "debezium.sink.redis.address=127.0.0.1:6379",
                    "debezium.sink.redis.null.value=gone")) {
                app.event("redistest.a", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
                app.event("redistest.b", "{\"id\":2}", "{\"after\":{\"id\":2},\"op\":\"c\"}");
                app.event("redistest.a", "{\"id\":1}", null);
                // Waits up to about 30 seconds for the two streams together to hold three entries,
                // and only then leaves the block that closes the app.
                for (int i = 0; i < 300 && jedis.xlen("redistest.a") + jedis.xlen("redistest.b") < 3; i++) {
                    Thread.sleep(100);
                }
            }
            assertEquals(List.of(Map.of("{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}"), Map.of("{\"id\":1}", "gone")),
                    jedis.xrange("redistest.a", "-", "+").stream().map(StreamEntry::getFields).toList());
            assertEquals(List.of(Map.of("{\"id\":2}", "{\"after\":{\"id\":2},\"op\":\"c\"}")),
                    jedis.xrange("redistest.b", "-", "+").stream().map(StreamEntry::getFields).toList());
        }
    }

    @Test
    public void shouldFailTheStartNamingAWrongAddress() {
        // close() is reached only if the start unexpectedly succeeds, so the app is not left
        // running then.
        final Exception e = assertThrows(Exception.class,
                () -> TestApp.start("debezium.sink.type=redis", "debezium.sink.redis.address=127.0.0.1:1").close());
        final StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("'127.0.0.1:1'"), messages.toString());
    }
}
