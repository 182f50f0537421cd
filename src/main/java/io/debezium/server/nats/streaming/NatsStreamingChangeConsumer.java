/*
 * Publishes change event values to NATS Streaming, using the mapped destination as subject.
 * connect must run first. It takes an injected StreamingConnection marked @CustomConsumerBuilder,
 * or opens a core NATS connection to the configured URL and a streaming connection over it with
 * the configured cluster and client ids. handleBatch publishes one record at a time in batch order
 * and marks each processed after its publish returns. close shuts the streaming connection before
 * the core connection it runs on.
 */
package io.debezium.server.nats.streaming;

import java.util.List;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.nats.client.Connection;
import io.nats.client.Nats;
import io.nats.streaming.NatsStreaming;
import io.nats.streaming.Options;
import io.nats.streaming.StreamingConnection;

/**
 * Publishes each change event's value to the NATS Streaming subject named after its destination; a publish returns
 * once the server acknowledged it.
 */
@Named("nats-streaming")
@Dependent
public class NatsStreamingChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(NatsStreamingChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.nats-streaming.";

    @Inject
    @CustomConsumerBuilder
    Instance<StreamingConnection> customStreamingConnection;

    private Connection nc;
    private StreamingConnection sc;

    void connect() {
        if (customStreamingConnection.isResolvable()) {
            sc = customStreamingConnection.get();
            LOGGER.info("Obtained custom configured StreamingConnection '" + sc + "'");
            return;
        }
        final Config config = config();
        // URL, cluster id and client id have no defaults, and getValue fails at start when any of
        // them is unset.
        final String url = config.getValue(PROP_PREFIX + "url", String.class);
        final String clusterId = config.getValue(PROP_PREFIX + "cluster.id", String.class);
        final String clientId = config.getValue(PROP_PREFIX + "client.id", String.class);
        try {
            nc = Nats.connect(url);
            // The streaming connection runs over nc rather than its own connection, which is why
            // close also has to close nc.
            sc = NatsStreaming.connect(clusterId, clientId, new Options.Builder().natsConn(nc).build());
            LOGGER.infof("Connected to NATS Streaming cluster '%s' at '%s' as '%s'", clusterId, url, clientId);
        }
        catch (Exception e) {
            // Releases whatever was opened before the failure, so a failed start leaves no
            // connection open.
            close();
            throw new RuntimeException("nats-streaming sink: cannot connect to NATS Streaming cluster '" + clusterId + "' at '" + url + "': "
                    + e.getMessage(), e);
        }
    }

    void close() {
        try {
            if (sc != null) {
                sc.close();
                // Fields are cleared once closed, so a repeated close skips them.
                sc = null;
            }
            if (nc != null) {
                nc.close();
                nc = null;
            }
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag. Any other failure below is only logged.
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            LOGGER.warn("Exception while closing NATS Streaming connection", e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String subject = streamNameMapper.map(record.destination());
            try {
                sc.publish(subject, getBytes(record.value()));
            }
            catch (InterruptedException e) {
                // An interrupt is passed on unwrapped, so the caller sees an InterruptedException
                // rather than a failed send.
                throw e;
            }
            catch (Exception e) {
                // Any other failure stops the batch; earlier records are already marked processed.
                throw new RuntimeException("Failed to send record to NATS Streaming subject '" + subject + "': " + e.getMessage(), e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
