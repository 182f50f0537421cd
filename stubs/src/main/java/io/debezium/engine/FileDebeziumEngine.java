/*
 * Stand-in for Debezium's embedded engine (io.debezium:debezium-embedded), which this project may not take from a
 * registry. It does not capture changes from a database: it reads change events from a JSON-lines file
 * (property "file"; one event a line: {"destination": "...", "key": {...}, "value": {...}, "headers": {...}}, value
 * null for a tombstone), keeps reading lines appended later, hands them to the sink in batches as JSON text, and
 * records the position of each finished batch in the offset file ("offset.storage.file.filename") so that a
 * restart resends nothing committed. Signals it gets are logged.
 */
package io.debezium.engine;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jboss.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class FileDebeziumEngine<R> implements DebeziumEngine<R> {

    private static final Logger LOGGER = Logger.getLogger(FileDebeziumEngine.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ChangeConsumer<R> consumer;
    private final CompletionCallback callback;
    private final Path file;
    private final Path offsetFile;
    private final int maxBatchSize;
    private final long pollIntervalMs;
    private volatile boolean running = true;
    private long position;

    FileDebeziumEngine(ChangeConsumer<R> consumer, Properties config, CompletionCallback callback) {
        this.consumer = consumer;
        this.callback = callback;
        this.file = Path.of(required(config, "file"));
        this.offsetFile = Path.of(required(config, "offset.storage.file.filename"));
        this.maxBatchSize = Integer.parseInt(config.getProperty("max.batch.size", "2048"));
        this.pollIntervalMs = Long.parseLong(config.getProperty("poll.interval.ms", "500"));
    }

    private static String required(Properties config, String name) {
        final String value = config.getProperty(name);
        if (value == null) {
            throw new IllegalArgumentException("The engine needs the property '" + name + "'");
        }
        return value;
    }

    /** A change event read from the file, with the position just after its line. */
    record Event(String key, String value, String destination, List<Header<Object>> fileHeaders, long end)
            implements ChangeEvent<String, String> {
        @SuppressWarnings("unchecked")
        public <H> List<Header<H>> headers() {
            return (List<Header<H>>) (List<?>) fileHeaders;
        }
    }

    record FileHeader(String getKey, Object getValue) implements Header<Object> {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void run() {
        try {
            // The offset file holds only a single decimal byte position in the events file.
            // Debezium's file offset store keeps a serialized map of connector offsets instead.
            position = Files.exists(offsetFile) ? Long.parseLong(Files.readString(offsetFile).trim()) : 0;
            LOGGER.infof("Reading change events from '%s' at position %d", file, position);
            while (running) {
                final List<Event> batch = read();
                if (batch.isEmpty()) {
                    Thread.sleep(pollIntervalMs);
                    continue;
                }
                consumer.handleBatch((List<R>) batch, new Committer(batch));
                position = batch.get(batch.size() - 1).end();
            }
            callback(true, "Engine stopped", null);
        }
        catch (Throwable e) {
            LOGGER.error("Engine failed: " + e.getMessage(), e);
            callback(false, "Engine failed: " + e.getMessage(), e);
        }
    }

    private void callback(boolean success, String message, Throwable error) {
        if (callback != null) {
            callback.handle(success, message, error);
        }
    }

    private List<Event> read() throws IOException {
        final List<Event> batch = new ArrayList<>();
        if (!Files.exists(file) || Files.size(file) <= position) {
            return batch;
        }
        // reads only the complete lines the batch takes: a line still being written waits for the next poll
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file))) {
            in.skipNBytes(position);
            final ByteArrayOutputStream line = new ByteArrayOutputStream();
            long end = position;
            for (int b = in.read(); b != -1 && batch.size() < maxBatchSize; b = in.read()) {
                end++;
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                final String text = line.toString(StandardCharsets.UTF_8).trim();
                line.reset();
                if (!text.isEmpty()) {
                    batch.add(parse(text, end));
                }
            }
        }
        return batch;
    }

    private Event parse(String line, long end) throws IOException {
        final JsonNode node = MAPPER.readTree(line);
        final List<Header<Object>> headers = new ArrayList<>();
        final JsonNode headerNode = node.path("headers");
        for (Iterator<Map.Entry<String, JsonNode>> it = headerNode.fields(); it.hasNext();) {
            final Map.Entry<String, JsonNode> header = it.next();
            headers.add(new FileHeader(header.getKey(), header.getValue().isTextual() ? header.getValue().asText() : header.getValue().toString()));
        }
        return new Event(text(node.get("key")), text(node.get("value")), node.path("destination").asText(), headers, end);
    }

    private static String text(JsonNode node) {
        return node == null || node.isNull() ? null : node.isTextual() ? node.asText() : node.toString();
    }

    /** Commits the position of the last record marked processed when the batch is finished. */
    private class Committer implements RecordCommitter<R> {
        private final List<Event> batch;
        private Event processed;

        Committer(List<Event> batch) {
            this.batch = batch;
        }

        @Override
        public void markProcessed(R record) {
            if (!batch.contains(record)) {
                throw new IllegalArgumentException("The record is not of this batch");
            }
            processed = (Event) record;
        }

        @Override
        public void markBatchFinished() {
            if (processed == null) {
                return;
            }
            try {
                final Path tmp = offsetFile.resolveSibling(offsetFile.getFileName() + ".tmp");
                if (offsetFile.getParent() != null) {
                    Files.createDirectories(offsetFile.getParent());
                }
                Files.writeString(tmp, Long.toString(processed.end()));
                Files.move(tmp, offsetFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
            catch (IOException e) {
                throw new IllegalStateException("Failed to commit the offset to '" + offsetFile + "'", e);
            }
        }
    }

    @Override
    public Signaler getSignaler() {
        return signal -> LOGGER.infof("Signal received: id='%s', type='%s', data='%s'", signal.id(), signal.type(), signal.data());
    }

    @Override
    public void close() {
        running = false;
    }

    static class EngineBuilder<R> implements Builder<R> {
        private ChangeConsumer<R> consumer;
        private Properties config;
        private CompletionCallback callback;

        @Override
        public Builder<R> notifying(ChangeConsumer<R> handler) {
            this.consumer = handler;
            return this;
        }

        @Override
        public Builder<R> using(Properties config) {
            this.config = config;
            return this;
        }

        @Override
        public Builder<R> using(CompletionCallback completionCallback) {
            this.callback = completionCallback;
            return this;
        }

        @Override
        public DebeziumEngine<R> build() {
            return new FileDebeziumEngine<>(consumer, config, callback);
        }
    }
}
