/*
 * Appends change events to Redis streams through a single Jedis connection. connect reads the
 * address and the placeholders, opens and pings the connection, and must run before handleBatch.
 * Each record becomes one XADD and is committed right after that XADD succeeds.
 */
package io.debezium.server.redis;

import java.util.List;
import java.util.Map;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.StreamEntryID;

/**
 * Adds every change event to the Redis stream named by its destination, as one entry whose field is
 * the event key and whose value is the event value.
 */
@Named("redis")
@Dependent
public class RedisStreamChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(RedisStreamChangeConsumer.class);
    private static final String PROP_PREFIX = "debezium.sink.redis.";

    private String address;
    /**
     * Placeholders for null keys and values, needed because Map.of rejects nulls.
     */
    private String nullKey;
    private String nullValue;
    private Jedis client;

    void connect() {
        final Config config = config();
        // In host:port form, parsed by HostAndPort.from.
        address = config.getOptionalValue(PROP_PREFIX + "address", String.class).orElse("localhost:6379");
        nullKey = config.getOptionalValue(PROP_PREFIX + "null.key", String.class).orElse("default");
        nullValue = config.getOptionalValue(PROP_PREFIX + "null.value", String.class).orElse("default");
        final DefaultJedisClientConfig.Builder clientConfig = DefaultJedisClientConfig.builder();
        config.getOptionalValue(PROP_PREFIX + "user", String.class).ifPresent(clientConfig::user);
        config.getOptionalValue(PROP_PREFIX + "password", String.class).ifPresent(clientConfig::password);
        try {
            client = new Jedis(HostAndPort.from(address), clientConfig.build());
            // A round trip, so an unreachable server or rejected credentials fail here rather than
            // on the first event.
            client.ping();
        }
        catch (RuntimeException e) {
            // Closes a half-opened client before reporting the failure.
            close();
            throw new RuntimeException("Failed to connect to Redis at '" + address + "': " + e.getMessage(), e);
        }
        LOGGER.infof("Connected to Redis at '%s'", address);
    }

    void close() {
        if (client != null) {
            try {
                client.close();
            }
            catch (RuntimeException e) {
                LOGGER.warn("Exception while closing the Redis client", e);
            }
            // Cleared even when close failed, so a second close does nothing.
            client = null;
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String stream = streamNameMapper.map(record.destination());
            final String key = record.key() != null ? getString(record.key()) : nullKey;
            final String value = record.value() != null ? getString(record.value()) : nullValue;
            try {
                // Each entry holds one field-value pair, and NEW_ENTRY lets Redis assign the entry
                // id. For example, a null key with value '{"id":1}' and default settings becomes
                // field 'default' holding '{"id":1}'.
                client.xadd(stream, StreamEntryID.NEW_ENTRY, Map.of(key, value));
            }
            catch (RuntimeException e) {
                throw new RuntimeException("Failed to send record to '" + stream + "'", e);
            }
            // Records are marked one at a time, so a failure leaves earlier records of the batch
            // committed and the rest not.
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
