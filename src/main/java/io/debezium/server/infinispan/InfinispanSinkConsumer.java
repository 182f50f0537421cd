/*
 * Writes change events into one Infinispan cache reached over Hot Rod, keyed by the event key
 * converted to a String. connect must run first: it either takes an injected cache marked
 * @CustomConsumerBuilder or builds a RemoteCacheManager from the debezium.sink.infinispan.*
 * settings, failing at start when the named cache is absent. handleBatch then puts or removes one
 * entry per record in order, marking each record processed after its write. close stops only a
 * manager that connect built.
 */
package io.debezium.server.infinispan;

import java.util.List;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.infinispan.client.hotrod.RemoteCache;
import org.infinispan.client.hotrod.RemoteCacheManager;
import org.infinispan.client.hotrod.configuration.ConfigurationBuilder;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;

/**
 * Stores each change event in an Infinispan cache over Hot Rod: the event's key is the entry's key, its value the
 * entry's value; a tombstone removes the entry.
 */
@Named("infinispan")
@Dependent
public class InfinispanSinkConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(InfinispanSinkConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.infinispan.";
    private static final String PROP_SERVER_HOST = PROP_PREFIX + "server.host";
    private static final String PROP_SERVER_PORT = PROP_PREFIX + "server.port";
    private static final String PROP_CACHE = PROP_PREFIX + "cache";
    private static final String PROP_USER = PROP_PREFIX + "user";
    private static final String PROP_PASSWORD = PROP_PREFIX + "password";

    private RemoteCacheManager remoteCacheManager;
    private RemoteCache<Object, Object> cache;

    @Inject
    @CustomConsumerBuilder
    Instance<RemoteCache> customCache;

    @SuppressWarnings("unchecked")
    void connect() {
        // An injected cache wins over every setting and no manager is created, so close has
        // nothing to stop.
        if (customCache != null && customCache.isResolvable()) {
            cache = customCache.get();
            LOGGER.infof("Obtained custom cache '%s'", cache.getName());
            return;
        }
        final Config config = config();
        final String host = config.getOptionalValue(PROP_SERVER_HOST, String.class).orElse("localhost");
        // Host and port default to localhost and 11222. The cache name has no default, and
        // getValue fails at start when it is unset.
        final int port = config.getOptionalValue(PROP_SERVER_PORT, Integer.class).orElse(11222);
        final String cacheName = config.getValue(PROP_CACHE, String.class);

        final ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.addServer().host(host).port(port);
        // Authentication is configured only when a user is given; a missing password is then sent
        // as empty.
        config.getOptionalValue(PROP_USER, String.class).ifPresent(user -> builder.security().authentication()
                .username(user).password(config.getOptionalValue(PROP_PASSWORD, String.class).orElse("")));
        remoteCacheManager = new RemoteCacheManager(builder.build());
        cache = remoteCacheManager.getCache(cacheName);
        // The cache comes back as null when it is missing, so the manager is stopped before
        // failing and no client stays open.
        if (cache == null) {
            remoteCacheManager.stop();
            throw new IllegalStateException("Infinispan cache '" + cacheName + "' does not exist on " + host + ":" + port);
        }
        LOGGER.infof("Using Infinispan cache '%s' on %s:%d", cacheName, host, port);
    }

    void close() {
        if (remoteCacheManager != null) {
            try {
                remoteCacheManager.stop();
            }
            catch (Exception e) {
                // A failure while stopping is only logged, so shutdown carries on.
                LOGGER.warn("Exception while closing the Infinispan client", e);
            }
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String destination = streamNameMapper.map(record.destination());
            try {
                // A null value is a tombstone and removes the entry for the key. Keys and values
                // must be String or byte[], with byte[] decoded as UTF-8.
                if (record.value() == null) {
                    cache.remove(getString(record.key()));
                }
                else {
                    cache.put(getString(record.key()), getString(record.value()));
                }
            }
            catch (Exception e) {
                // Any failure, a conversion error included, stops the batch. Records earlier in
                // the batch are already marked processed.
                throw new RuntimeException("Failed to store record of '" + destination + "' in cache '" + cache.getName() + "'", e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
