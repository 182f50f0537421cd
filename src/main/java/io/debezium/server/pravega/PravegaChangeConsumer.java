/*
 * Writes change event values to Pravega streams in one scope, using the mapped destination as
 * stream name and the key as routing key. constructor must run first. It reads the controller URI,
 * scope and transaction flag, probes the controller with a plain socket, and builds the client
 * factory that creates writers. Writers are made lazily, one per stream, and kept across batches
 * until close. handleBatch writes the whole batch, then flushes and awaits every write or commits
 * every transaction. Records are marked processed only after all of that succeeded, so a failure
 * leaves the whole batch unmarked.
 */
package io.debezium.server.pravega;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.pravega.client.ClientConfig;
import io.pravega.client.EventStreamClientFactory;
import io.pravega.client.stream.EventStreamWriter;
import io.pravega.client.stream.EventWriterConfig;
import io.pravega.client.stream.Transaction;
import io.pravega.client.stream.TransactionalEventStreamWriter;
import io.pravega.client.stream.impl.ByteArraySerializer;

/**
 * Implementation of the consumer that delivers the messages to Pravega streams: each value is written to the stream
 * of its destination in the configured scope, with the key as routing key. Writes are flushed per batch, or, in
 * transaction mode, written in one transaction per stream and batch that is committed at the end of the batch.
 */
@Named("pravega")
@Dependent
public class PravegaChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(PravegaChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.pravega.";
    private static final String PROP_CONTROLLER = PROP_PREFIX + "controller.uri";
    private static final String PROP_SCOPE = PROP_PREFIX + "scope";
    private static final String PROP_TXN = PROP_PREFIX + "transaction";

    /**
     * Plain writers keyed by stream name, reused across batches when transaction mode is off.
     */
    private final Map<String, EventStreamWriter<byte[]>> writers = new HashMap<>();
    /**
     * Transactional writers keyed by stream name; each batch begins a fresh transaction on them.
     */
    private final Map<String, TransactionalEventStreamWriter<byte[]>> txnWriters = new HashMap<>();
    private URI controllerUri;
    private String scope;
    private boolean transaction;
    private EventStreamClientFactory factory;

    void constructor() {
        final Config config = config();
        controllerUri = URI.create(config.getOptionalValue(PROP_CONTROLLER, String.class).orElse("tcp://localhost:9090"));
        scope = config.getValue(PROP_SCOPE, String.class);
        transaction = config.getOptionalValue(PROP_TXN, Boolean.class).orElse(false);
        // the client retries an absent controller for minutes at the first write: fail the start when nothing answers
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(controllerUri.getHost(), controllerUri.getPort()), 5000);
        }
        catch (IOException e) {
            throw new IllegalStateException("No Pravega controller answers at " + controllerUri + ": " + e, e);
        }
        factory = EventStreamClientFactory.withScope(scope, ClientConfig.builder().controllerURI(controllerUri).build());
        LOGGER.infof("Using Pravega sink with controller '%s', scope '%s'%s", controllerUri, scope, transaction ? " in transaction mode" : "");
    }

    void close() {
        // Writers are closed before the factory that created them, and the maps are emptied.
        writers.values().forEach(EventStreamWriter::close);
        txnWriters.values().forEach(TransactionalEventStreamWriter::close);
        writers.clear();
        txnWriters.clear();
        if (factory != null) {
            factory.close();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // Pending write futures per stream. LinkedHashMap keeps first-seen order, so streams are
        // flushed in the order the batch first wrote to them.
        final Map<String, List<CompletableFuture<Void>>> writes = new LinkedHashMap<>();
        // Transactions begun in this batch, one per stream, committed in first-seen order.
        final Map<String, Transaction<byte[]>> txns = new LinkedHashMap<>();
        // Tracks the stream being worked on, so the error message can name it.
        String stream = null;
        try {
            for (ChangeEvent<Object, Object> record : records) {
                if (record.value() == null) {
                    continue; // a tombstone: Pravega has no empty events
                }
                stream = streamNameMapper.map(record.destination());
                // A null key stays null and the event is written without a routing key. A non-null
                // key must be String or byte[].
                final String key = getString(record.key());
                final byte[] value = getBytes(record.value());
                if (transaction) {
                    // The first record for a stream in this batch begins its transaction, creating
                    // the stream's transactional writer if none exists yet. Later records for that
                    // stream in the batch join the same transaction.
                    final Transaction<byte[]> txn = txns.computeIfAbsent(stream, s -> txnWriters
                            .computeIfAbsent(s, n -> factory.createTransactionalEventWriter(n, new ByteArraySerializer(), EventWriterConfig.builder().build()))
                            .beginTxn());
                    if (key == null) {
                        txn.writeEvent(value);
                    }
                    else {
                        txn.writeEvent(key, value);
                    }
                }
                else {
                    final EventStreamWriter<byte[]> writer = writers.computeIfAbsent(stream,
                            s -> factory.createEventWriter(s, new ByteArraySerializer(), EventWriterConfig.builder().build()));
                    // Example: records for streams A, B, A give writes {A: [f1, f3], B: [f2]}, and
                    // A is flushed first.
                    writes.computeIfAbsent(stream, s -> new ArrayList<>()).add(key == null ? writer.writeEvent(value) : writer.writeEvent(key, value));
                }
            }
            for (Map.Entry<String, List<CompletableFuture<Void>>> entry : writes.entrySet()) {
                stream = entry.getKey();
                // flush and then join wait until every write to this stream has completed; a
                // failed write makes join throw.
                writers.get(stream).flush();
                CompletableFuture.allOf(entry.getValue().toArray(new CompletableFuture[0])).join();
            }
            for (Map.Entry<String, Transaction<byte[]>> entry : txns.entrySet()) {
                stream = entry.getKey();
                // Commits run only after all records of the batch were written. A failing commit
                // stops the commits after it.
                entry.getValue().commit();
            }
        }
        catch (Exception e) {
            // Every failure, a conversion error included, is reported with the stream last worked
            // on.
            throw new RuntimeException("Failed to write to Pravega stream '" + stream + "' in scope '" + scope + "' via controller "
                    + controllerUri + ": " + e, e);
        }
        // Reached only when every write or commit succeeded. Tombstones are marked too, although
        // nothing was written for them.
        for (ChangeEvent<Object, Object> record : records) {
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
