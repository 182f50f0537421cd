/*
 * Runs the application in-process for tests. start turns its arguments into system properties,
 * laid over defaults that point the source and offset files at a new temporary folder; it then
 * starts ApplicationImpl and hooks a handler onto the root JDK logger so that awaitLog can search
 * what gets logged. event appends JSON lines to the source file, and handleBatch drives a sink
 * directly. close undoes the logging hook, stops the application and clears every property that
 * was set. Properties are JVM-wide, so two open instances would overwrite each other's settings.
 */
package io.debezium.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.Header;
import io.quarkus.runner.ApplicationImpl;

/**
 * Starts the program through {@link ApplicationImpl} with the given properties, as its main does, and feeds the
 * stand-in engine's source file.
 */
public final class TestApp implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ApplicationImpl app = new ApplicationImpl();
    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Written by logging threads and read by awaitLog, hence a copy-on-write list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        public void publish(LogRecord record) {
            // getMessage returns the raw message with no parameters filled in; String.valueOf
            // turns a null message into "null".
            final StringBuilder text = new StringBuilder(String.valueOf(record.getMessage()));
            // Each throwable in the cause chain adds one line with its toString, so awaitLog also
            // matches exception messages.
            for (Throwable e = record.getThrown(); e != null; e = e.getCause()) {
                text.append('\n').append(e);
            }
            log.add(text.toString());
        }

        public void flush() {
        }

        public void close() {
        }
    };

    /** Starts the program; a source and an offset file in a new folder unless the properties name them. */
    public static TestApp start(String... properties) throws IOException {
        final TestApp test = new TestApp();
        final Path dir = Files.createTempDirectory("debezium-server-test");
        test.properties.put("debezium.source.file", dir.resolve("events.jsonl").toString());
        test.properties.put("debezium.source.offset.storage.file.filename", dir.resolve("offsets.dat").toString());
        test.properties.put("debezium.source.poll.interval.ms", "100");
        test.properties.put("quarkus.http.port", "0");
        for (String property : properties) {
            // Splits at the first '=' only: "a=b=c" gives key "a" and value "b=c". A property with
            // no '=' makes substring throw. A later put replaces a default above.
            final int eq = property.indexOf('=');
            test.properties.put(property.substring(0, eq), property.substring(eq + 1));
        }
        test.properties.forEach(System::setProperty);
        try {
            test.app.start(new String[0]);
        }
        catch (RuntimeException e) {
            // Removes the properties set above so that a failed start leaves none behind for the
            // next test, then rethrows; the temporary folder is kept.
            test.clear();
            throw e;
        }
        // The handler is added only after a successful start, so records logged while starting are
        // not collected.
        Logger.getLogger("").addHandler(test.handler);
        return test;
    }

    public Path source() {
        return Path.of(properties.get("debezium.source.file"));
    }

    public int port() {
        // Integer.getInteger reads the system property on each call; if the property is unset,
        // unboxing the null throws a NullPointerException.
        return Integer.getInteger("quarkus.http.port");
    }

    /** Appends one change event to the source file; a null value is a tombstone. */
    public void event(String destination, String key, String value) throws IOException {
        final Map<String, Object> event = new LinkedHashMap<>();
        event.put("destination", destination);
        // Key and value are parsed so that they are embedded as JSON objects, not quoted strings;
        // a null stays JSON null.
        event.put("key", key == null ? null : MAPPER.readTree(key));
        event.put("value", value == null ? null : MAPPER.readTree(value));
        // Writes one JSON object per line. CREATE makes the first call create the file, and APPEND
        // keeps earlier events.
        Files.writeString(source(), MAPPER.writeValueAsString(event) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Hands the sink one batch of events (destination, key, value, ...) and adds the events it marks processed to the list. */
    public static void handleBatch(DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> sink, List<Object> processed, String... events)
            throws InterruptedException {
        final List<ChangeEvent<Object, Object>> batch = new ArrayList<>();
        // Reads the varargs in triples, so six strings make two events; a count not divisible by
        // three throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < events.length; i += 3) {
            final String destination = events[i], key = events[i + 1], value = events[i + 2];
            // Key and value are handed over as the raw, unparsed strings, with no headers.
            batch.add(new ChangeEvent<>() {
                public Object key() {
                    return key;
                }

                public Object value() {
                    return value;
                }

                public String destination() {
                    return destination;
                }

                public <H> List<Header<H>> headers() {
                    return List.of();
                }
            });
        }
        // Only markProcessed records anything, so the list shows exactly what the sink marked
        // before it returned or threw.
        sink.handleBatch(batch, new DebeziumEngine.RecordCommitter<>() {
            public void markProcessed(ChangeEvent<Object, Object> record) {
                processed.add(record);
            }

            public void markBatchFinished() {
            }
        });
    }

    /** Waits up to 30 s for a log record whose message or exception chain holds the text. */
    public String awaitLog(String text) throws InterruptedException {
        // Each of the 300 rounds scans every record collected so far, then sleeps 100 ms.
        for (int i = 0; i < 300; i++) {
            for (String line : new ArrayList<>(log)) {
                if (line.contains(text)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No log record holds '" + text + "' in: " + log);
    }

    private void clear() {
        properties.keySet().forEach(System::clearProperty);
    }

    @Override
    public void close() {
        // The handler is removed first, so nothing logged while stopping is collected; properties
        // are cleared only after the application has stopped.
        Logger.getLogger("").removeHandler(handler);
        app.stop();
        clear();
    }
}
