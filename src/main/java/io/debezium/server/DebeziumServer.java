/*
 * Runs one embedded Debezium engine for the life of the application. On start-up it reads
 * debezium.sink.type, looks up the sink bean of that name, builds the engine from the
 * debezium.source. settings with JSON keys and values, and runs it on its own thread. A failed run
 * ends the process with exit code 1. On shutdown it closes the engine, waits for its thread and
 * then destroys the sink bean through the handle kept since start-up.
 */
package io.debezium.server;

import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import jakarta.annotation.PreDestroy;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Singleton;

import org.eclipse.microprofile.config.Config;
import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.format.Json;
import io.debezium.engine.format.SerializationFormat;
import io.quarkus.arc.Arc;
import io.quarkus.arc.InstanceHandle;
import io.quarkus.runtime.Quarkus;
import io.quarkus.runtime.StartupEvent;

/**
 * Starts the engine with the sink named by {@code debezium.sink.type} at start-up and stops both at shutdown.
 */
@Singleton
public class DebeziumServer {

    private static final Logger LOGGER = Logger.getLogger(DebeziumServer.class);

    private static final String PROP_PREFIX = "debezium.";
    private static final String PROP_SOURCE_PREFIX = PROP_PREFIX + "source.";
    private static final String PROP_SINK_PREFIX = PROP_PREFIX + "sink.";
    private static final String PROP_FORMAT_PREFIX = PROP_PREFIX + "format.";
    private static final String PROP_SINK_TYPE = PROP_SINK_PREFIX + "type";
    private static final String PROP_KEY_FORMAT = PROP_FORMAT_PREFIX + "key";
    private static final String PROP_VALUE_FORMAT = PROP_FORMAT_PREFIX + "value";

    /**
     * A single named thread is used because the engine's run blocks until the engine is closed,
     * and start must return for start-up to go on.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> new Thread(r, "debezium-engine"));
    private InstanceHandle<DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>>> consumer;
    private DebeziumEngine<?> engine;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void start(@Observes StartupEvent event) {
        final Config config = ConfigProvider.getConfig();
        final String name = config.getOptionalValue(PROP_SINK_TYPE, String.class)
                .orElseThrow(() -> new IllegalStateException("No sink type is configured, set '" + PROP_SINK_TYPE + "'"));
        // Selects the bean by its @Named value, so type jdbc gives the JDBC sink; an unmatched
        // name yields an unavailable handle, which is checked next.
        consumer = Arc.container().instance(name);
        if (!consumer.isAvailable()) {
            throw new IllegalStateException("No Debezium sink named '" + name + "' is available");
        }
        final Properties props = new Properties();
        props.putAll(BaseChangeConsumer.getConfigSubset(config, PROP_SOURCE_PREFIX));
        // The engine requires a name: an explicit debezium.source.name is kept, otherwise
        // debezium-server is used.
        props.setProperty("name", props.getProperty("name", "debezium-server"));
        // The raw casts bridge the wildcard class returned by format to the typed parameters of
        // create.
        engine = DebeziumEngine.create((Class) format(config, PROP_KEY_FORMAT), (Class) format(config, PROP_VALUE_FORMAT))
                .using(props)
                .using((DebeziumEngine.CompletionCallback) (success, message, error) -> {
                    // Only a failed run ends the process; a normal stop, such as the one from stop
                    // below, does nothing here.
                    if (!success) {
                        LOGGER.error("Engine stopped with an error: " + message, error);
                        Quarkus.asyncExit(1);
                    }
                })
                .notifying(consumer.get())
                .build();
        executor.execute(engine);
        LOGGER.infof("Engine started with sink '%s'", name);
    }

    private Class<? extends SerializationFormat<?>> format(Config config, String property) {
        final String format = config.getOptionalValue(property, String.class).orElse("json");
        if ("json".equals(format)) {
            return Json.class;
        }
        throw new IllegalStateException("Unsupported format '" + format + "' in '" + property + "'");
    }

    public DebeziumEngine.Signaler getSignaler() {
        // Null until start has built the engine, so callers must handle a missing signaler.
        return engine == null ? null : engine.getSignaler();
    }

    @PreDestroy
    void stop() {
        try {
            if (engine != null) {
                // Closing first makes the engine's run return, so the executor can terminate
                // within the wait.
                engine.close();
            }
            executor.shutdown();
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                LOGGER.warn("The engine did not stop in time");
            }
        }
        catch (Exception e) {
            LOGGER.warn("Failed to stop the engine", e);
        }
        finally {
            // Destroyed in finally so the sink bean releases its resources even when closing the
            // engine fails.
            if (consumer != null) {
                consumer.destroy();
            }
        }
    }
}
