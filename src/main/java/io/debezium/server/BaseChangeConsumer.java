/*
 * Shared base for the change consumers. It holds the mapper that turns an event's destination into
 * a stream name, and it reads a prefixed slice of the configuration for clients that take a
 * property map. It also converts event keys, values and headers between String and byte[] in
 * UTF-8. Subclasses call these from their own connect and handleBatch methods. Any other data type
 * is rejected with an IllegalArgumentException whose text comes from unsupportedTypeMessage.
 */
package io.debezium.server;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.logging.Logger;

import io.debezium.server.api.DebeziumServerSink;

/**
 * Basic services provided to all change consumers (sinks).
 */
public class BaseChangeConsumer implements DebeziumServerSink {

    private static final Logger LOGGER = Logger.getLogger(BaseChangeConsumer.class);

    /**
     * Identity by default, so the destination is used unchanged as the stream name.
     */
    protected StreamNameMapper streamNameMapper = (x) -> x;

    @Inject
    Instance<StreamNameMapper> customStreamNameMapper;

    private void init() {
        if (customStreamNameMapper != null && customStreamNameMapper.isResolvable()) {
            streamNameMapper = customStreamNameMapper.get();
            LOGGER.infof("Using custom stream name mapper '%s'", streamNameMapper);
        }
    }

    /**
     * The settings under the prefix, with the prefix stripped from their names.
     */
    protected static Map<String, Object> getConfigSubset(Config config, String prefix) {
        final Map<String, Object> ret = new HashMap<>();
        for (String propName : config.getPropertyNames()) {
            // Example: with prefix "debezium.sink.kafka.producer.", the setting
            // debezium.sink.kafka.producer.acks=all is returned as acks -> "all". Properties that
            // have no value are skipped, and values are kept as strings.
            if (propName.startsWith(prefix)) {
                final String newPropName = propName.substring(prefix.length());
                config.getOptionalValue(propName, String.class).ifPresent(value -> ret.put(newPropName, value));
            }
        }
        return ret;
    }

    protected Config config() {
        return ConfigProvider.getConfig();
    }

    protected byte[] getBytes(Object object) {
        // Null passes through as null, a byte[] is returned as the same array, and a String is
        // encoded as UTF-8.
        if (object == null || object instanceof byte[]) {
            return (byte[]) object;
        }
        if (object instanceof String) {
            return ((String) object).getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException(unsupportedTypeMessage(object));
    }

    protected String getString(Object object) {
        // The mirror of getBytes: null and String pass through, and a byte[] is decoded as UTF-8.
        if (object == null || object instanceof String) {
            return (String) object;
        }
        if (object instanceof byte[]) {
            return new String((byte[]) object, StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException(unsupportedTypeMessage(object));
    }

    protected String unsupportedTypeMessage(Object object) {
        final String type = (object == null) ? "null" : object.getClass().getName();
        return "Unexpected data type '" + type + "'";
    }
}
