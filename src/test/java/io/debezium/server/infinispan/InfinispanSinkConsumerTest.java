/*
 * Checks the Infinispan sink against a local Hot Rod server. Events are stored with the key JSON
 * as the cache key and the value JSON as the entry, and a later event for the same key replaces
 * the earlier one. Start must fail, naming the cache, when that cache does not exist.
 */
package io.debezium.server.infinispan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.infinispan.client.hotrod.RemoteCache;
import org.infinispan.client.hotrod.RemoteCacheManager;
import org.infinispan.client.hotrod.configuration.ConfigurationBuilder;
import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

/**
 * Needs the Infinispan Hot Rod server of stubs/infinispan/start.sh on 127.0.0.1:11222.
 */
public class InfinispanSinkConsumerTest {

    /**
     * Host, port and credentials match those of the test's own client below.
     */
    private static String[] settings(String cache) {
        return new String[]{ "debezium.sink.type=infinispan", "debezium.sink.infinispan.server.host=127.0.0.1",
                "debezium.sink.infinispan.server.port=11222", "debezium.sink.infinispan.cache=" + cache,
                "debezium.sink.infinispan.user=admin", "debezium.sink.infinispan.password=password" };
    }

    @Test
    public void shouldStoreEachEventUnderItsKeyWithTheLaterValueWinning() throws Exception {
        final ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.addServer().host("127.0.0.1").port(11222).security().authentication().username("admin").password("password");
        final RemoteCacheManager manager = new RemoteCacheManager(builder.build());
        try {
            // Clears the shared cache first so that entries from earlier runs can't satisfy the
            // checks.
            final RemoteCache<String, String> cache = manager.getCache("debezium");
            cache.clear();
            try (TestApp app = TestApp.start(settings("debezium"))) {
                app.event("server.inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anne\"},\"op\":\"c\"}");
                app.event("server.inventory.customers", "{\"id\":2}", "{\"after\":{\"id\":2,\"name\":\"Bob\"},\"op\":\"c\"}");
                app.event("server.inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anna\"},\"op\":\"u\"}");
                // Waits up to 30 s for the update of key 1, the last of the three events.
                for (int i = 0; i < 300 && !cache.getOrDefault("{\"id\":1}", "").contains("Anna"); i++) {
                    Thread.sleep(100);
                }
            }
            // Checked after the application has stopped: exactly two entries must remain, with key
            // 1 holding the update.
            assertEquals(Map.of("{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anna\"},\"op\":\"u\"}",
                    "{\"id\":2}", "{\"after\":{\"id\":2,\"name\":\"Bob\"},\"op\":\"c\"}"), Map.copyOf(cache.getAll(cache.keySet())));
        }
        finally {
            manager.stop();
        }
    }

    @Test
    public void shouldFailTheStartWhenTheCacheDoesNotExist() {
        // close runs only if start succeeds, which the test does not expect.
        final Exception e = assertThrows(Exception.class, () -> TestApp.start(settings("no-such-cache")).close());
        final StringBuilder messages = new StringBuilder();
        // Collects every message in the cause chain, since the cache name may appear only in a
        // wrapped cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("'no-such-cache'"), messages.toString());
    }
}
