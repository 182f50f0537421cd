/*
 * Publishes change event values to NATS JetStream, using the mapped destination as subject.
 * connect must run first. It takes an injected JetStream marked @CustomConsumerBuilder, or it
 * connects to the configured URL and takes the JetStream context from that connection. When
 * create-stream is true, it first creates or updates a stream capturing the configured subjects.
 * handleBatch publishes records one by one in batch order and marks each processed after its
 * publish returns. close shuts only the connection that connect opened.
 */
package io.debezium.server.nats.jetstream;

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
import io.nats.client.JetStream;
import io.nats.client.JetStreamManagement;
import io.nats.client.Nats;
import io.nats.client.api.StorageType;
import io.nats.client.api.StreamConfiguration;

/**
 * Publishes each change event's value to the NATS JetStream subject named after its destination and waits for the
 * publish ack.
 */
@Named("nats-jetstream")
@Dependent
public class NatsJetStreamChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(NatsJetStreamChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.nats-jetstream.";
    /**
     * Fixed name of the stream that connect creates or updates, used only when create-stream is
     * true.
     */
    private static final String STREAM_NAME = "DebeziumStream";

    @Inject
    @CustomConsumerBuilder
    Instance<JetStream> customStreamingConnection;

    private Connection nc;
    private JetStream jetStream;

    void connect() {
        if (customStreamingConnection.isResolvable()) {
            jetStream = customStreamingConnection.get();
            LOGGER.info("Obtained custom configured JetStream '" + jetStream + "'");
            return;
        }
        final Config config = config();
        final String url = config.getValue(PROP_PREFIX + "url", String.class);
        final boolean createStream = config.getOptionalValue(PROP_PREFIX + "create-stream", Boolean.class).orElse(false);
        try {
            nc = Nats.connect(url);
            if (createStream) {
                // A comma-separated list: "a.b.c,d.>" gives two subjects. Without a setting, the
                // single subject "*.*.*" matches any three-token subject.
                final String[] subjects = config.getOptionalValue(PROP_PREFIX + "subjects", String.class).orElse("*.*.*").split(",");
                final JetStreamManagement jsm = nc.jetStreamManagement();
                // Memory storage means the stream's messages do not survive a server restart.
                final StreamConfiguration stream = StreamConfiguration.builder().name(STREAM_NAME).subjects(subjects)
                        .storageType(StorageType.Memory).build();
                // An existing stream of that name is updated to this configuration instead of
                // being added again.
                if (jsm.getStreamNames().contains(STREAM_NAME)) {
                    jsm.updateStream(stream);
                }
                else {
                    jsm.addStream(stream);
                }
                LOGGER.infof("Stream '%s' set up for subjects %s", STREAM_NAME, List.of(subjects));
            }
            jetStream = nc.jetStream();
        }
        catch (Exception e) {
            // Closing first releases a connection opened before the failure, so a failed start
            // leaves none open.
            close();
            throw new RuntimeException("nats-jetstream sink: cannot set up NATS JetStream at '" + url + "': " + e.getMessage(), e);
        }
    }

    void close() {
        try {
            if (nc != null) {
                nc.close();
                // Cleared so that a second close does nothing.
                nc = null;
            }
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored, since close does not pass the InterruptedException
            // on.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String subject = streamNameMapper.map(record.destination());
            try {
                // The value is sent as UTF-8 bytes when it is a String, or as the same array when
                // it is a byte[].
                jetStream.publish(subject, getBytes(record.value()));
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to NATS JetStream subject '" + subject + "': " + e.getMessage(), e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
