/*
 * Sends change events to Google Cloud Pub/Sub, with one publisher per mapped topic name, built the
 * first time that topic is used. connect reads the project, the ordering flag and the null-key
 * placeholder, then picks a publisher factory: an injected custom one, or a default that can point
 * at a plaintext endpoint. It must run before handleBatch, which uses those fields. handleBatch
 * publishes the whole batch asynchronously, then waits on each delivery in record order and
 * commits each record once its delivery succeeds. close shuts down every cached publisher and then
 * the shared channel.
 */
package io.debezium.server.pubsub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.google.api.core.ApiFuture;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.ProjectTopicName;
import com.google.pubsub.v1.PubsubMessage;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Publishes every change event to the Google Cloud Pub/Sub topic named after its destination: the value as data, the
 * key as ordering key when ordering is on.
 */
@Named("pubsub")
@Dependent
public class PubSubChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(PubSubChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.pubsub.";

    /** Builds the publisher of one topic. */
    public interface PublisherBuilder {
        Publisher get(ProjectTopicName topicName);
    }

    /**
     * Publishers keyed by mapped topic name. handleBatch adds one per distinct topic, and close
     * shuts them all down.
     */
    private final Map<String, Publisher> publishers = new HashMap<>();
    private PublisherBuilder publisherBuilder;
    /**
     * Set only when an address is configured and the default builder is in use. Every publisher
     * built here shares it, so close shuts it down after them.
     */
    private ManagedChannel channel;
    private String projectId;
    private boolean orderingEnabled;
    private String nullKey;

    @Inject
    @CustomConsumerBuilder
    Instance<PublisherBuilder> customPublisherBuilder;

    void connect() {
        final Config config = config();
        projectId = config.getValue(PROP_PREFIX + "project.id", String.class);
        orderingEnabled = config.getOptionalValue(PROP_PREFIX + "ordering.enabled", Boolean.class).orElse(true);
        nullKey = config.getOptionalValue(PROP_PREFIX + "null.key", String.class).orElse("default");
        // A resolvable custom builder replaces the default factory entirely. The address setting
        // is then ignored and channel stays null, so close only shuts down publishers.
        if (customPublisherBuilder != null && customPublisherBuilder.isResolvable()) {
            publisherBuilder = customPublisherBuilder.get();
            LOGGER.info("Obtained custom configured PublisherBuilder");
            return;
        }
        // an emulator-style endpoint: plaintext, no credentials
        channel = config.getOptionalValue(PROP_PREFIX + "address", String.class)
                .map(address -> ManagedChannelBuilder.forTarget(address).usePlaintext().build()).orElse(null);
        publisherBuilder = topicName -> {
            // The same flag decides here whether the publisher allows ordering and in handleBatch
            // whether ordering keys are set, so the two stay consistent.
            final Publisher.Builder builder = Publisher.newBuilder(topicName).setEnableMessageOrdering(orderingEnabled);
            if (channel != null) {
                builder.setChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel)))
                        .setCredentialsProvider(NoCredentialsProvider.create());
            }
            try {
                return builder.build();
            }
            catch (IOException e) {
                // Builder.build declares IOException, which a lambda implementing PublisherBuilder
                // cannot throw. The unchecked wrapper reaches handleBatch, which adds the topic
                // name to the message.
                throw new UncheckedIOException(e);
            }
        };
        LOGGER.infof("Using default Pub/Sub publishers for project '%s'", projectId);
    }

    void close() {
        // Each publisher is shut down and given up to 5 seconds, so closing N topics can take up
        // to 5N seconds. Failures are only logged, so the remaining publishers still close.
        publishers.forEach((topic, publisher) -> {
            try {
                publisher.shutdown();
                publisher.awaitTermination(5, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                LOGGER.warnf(e, "Exception while closing publisher of topic '%s'", topic);
            }
        });
        // Shut down last because the publishers above send over this channel.
        if (channel != null) {
            channel.shutdown();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        final List<String> topics = new ArrayList<>();
        // deliveries[i] and topics[i] belong to records[i], and the second loop relies on that
        // index alignment.
        final List<ApiFuture<String>> deliveries = new ArrayList<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String topic = streamNameMapper.map(record.destination());
            final PubsubMessage.Builder message = PubsubMessage.newBuilder();
            // A null value, such as a tombstone, leaves the data empty instead of failing.
            if (record.value() != null) {
                message.setData(ByteString.copyFrom(getBytes(record.value())));
            }
            if (orderingEnabled) {
                // Keyless events all share the nullKey ordering key ("default" when unset), so
                // they are ordered relative to each other.
                message.setOrderingKey(record.key() != null ? getString(record.key()) : nullKey);
            }
            try {
                // publish only queues the message and returns a future, so all records go out
                // before any waiting starts. The first record for a topic also builds that topic's
                // publisher here.
                deliveries.add(publishers.computeIfAbsent(topic, t -> publisherBuilder.get(ProjectTopicName.of(projectId, t))).publish(message.build()));
            }
            catch (RuntimeException e) {
                throw new RuntimeException("Failed to send record to topic '" + topic + "': " + e.getMessage(), e);
            }
            topics.add(topic);
        }
        // Waiting in record order means a failure at index i leaves record i and every later
        // record unmarked, while earlier ones are already marked processed. An
        // InterruptedException from get propagates unchanged.
        for (int i = 0; i < records.size(); i++) {
            try {
                deliveries.get(i).get();
            }
            catch (ExecutionException e) {
                // Unwraps the ExecutionException so the delivery error itself becomes the cause.
                throw new RuntimeException("Failed to send record to topic '" + topics.get(i) + "': " + e.getCause().getMessage(), e.getCause());
            }
            committer.markProcessed(records.get(i));
        }
        // Reached only when every delivery in the batch succeeded.
        committer.markBatchFinished();
    }
}
