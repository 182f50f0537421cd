/*
 * Sends change events to Google Cloud Pub/Sub Lite, keeping one started publisher per mapped topic
 * name. connect reads the project, region or zone, ordering flag and null-key placeholder. It then
 * installs either an injected custom builder or a default one that builds a topic path from those
 * values. When an address is set, the default builder routes both the publisher client and the
 * admin client over one plaintext channel. connect must run before handleBatch, which publishes
 * the whole batch first, then waits on each delivery in record order and commits records as they
 * succeed. close stops each publisher and then the channel.
 */
package io.debezium.server.pubsub;

import java.io.IOException;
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
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.pubsublite.AdminClient;
import com.google.cloud.pubsublite.AdminClientSettings;
import com.google.cloud.pubsublite.CloudRegionOrZone;
import com.google.cloud.pubsublite.ProjectId;
import com.google.cloud.pubsublite.TopicName;
import com.google.cloud.pubsublite.TopicPath;
import com.google.cloud.pubsublite.cloudpubsub.Publisher;
import com.google.cloud.pubsublite.cloudpubsub.PublisherSettings;
import com.google.cloud.pubsublite.v1.AdminServiceClient;
import com.google.cloud.pubsublite.v1.AdminServiceSettings;
import com.google.cloud.pubsublite.v1.PublisherServiceClient;
import com.google.cloud.pubsublite.v1.PublisherServiceSettings;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.PubsubMessage;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Publishes every change event to the Google Cloud Pub/Sub Lite topic named after its destination, in the configured
 * project and region or zone: the value as data, the key as message key (so partition) when ordering is on.
 */
@Named("pubsublite")
@Dependent
public class PubSubLiteChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(PubSubLiteChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.pubsublite.";

    /** Builds the started publisher of one topic. */
    public interface PublisherBuilder {
        Publisher get(String topicName);
    }

    /**
     * Publishers keyed by mapped topic name, each already running when stored. The first record
     * for a topic creates its entry.
     */
    private final Map<String, Publisher> publishers = new HashMap<>();
    private PublisherBuilder publisherBuilder;
    /**
     * Non-null only when an address is set and the default builder is in use. The service and
     * admin clients of every publisher share it.
     */
    private ManagedChannel channel;
    private boolean orderingEnabled;
    private String nullKey;

    @Inject
    @CustomConsumerBuilder
    Instance<PublisherBuilder> customPublisherBuilder;

    void connect() {
        final Config config = config();
        // projectId and region are locals captured by the default builder lambda, so every later
        // topic reuses the values read here. Both are required: getValue fails if either is
        // missing.
        final String projectId = config.getValue(PROP_PREFIX + "project.id", String.class);
        final String region = config.getValue(PROP_PREFIX + "region", String.class);
        orderingEnabled = config.getOptionalValue(PROP_PREFIX + "ordering.enabled", Boolean.class).orElse(true);
        nullKey = config.getOptionalValue(PROP_PREFIX + "null.key", String.class).orElse("default");
        // A resolvable custom builder bypasses the address, project and region handling below. The
        // interface's own doc asks it for a started publisher, because handleBatch publishes right
        // away.
        if (customPublisherBuilder != null && customPublisherBuilder.isResolvable()) {
            publisherBuilder = customPublisherBuilder.get();
            LOGGER.info("Obtained custom configured PublisherBuilder");
            return;
        }
        // a local endpoint: plaintext, no credentials
        channel = config.getOptionalValue(PROP_PREFIX + "address", String.class)
                .map(address -> ManagedChannelBuilder.forTarget(address).usePlaintext().build()).orElse(null);
        publisherBuilder = topic -> {
            // CloudRegionOrZone.parse accepts either a region or a zone string, so one setting
            // serves both kinds of location.
            final TopicPath path = TopicPath.newBuilder().setProject(ProjectId.of(projectId))
                    .setLocation(CloudRegionOrZone.parse(region)).setName(TopicName.of(topic)).build();
            final PublisherSettings.Builder settings = PublisherSettings.newBuilder().setTopicPath(path);
            if (channel != null) {
                // One channel provider feeds both the publisher service client and the admin
                // client, each without credentials.
                final TransportChannelProvider channelProvider = FixedTransportChannelProvider.create(GrpcTransportChannel.create(channel));
                try {
                    settings.setServiceClient(PublisherServiceClient.create(PublisherServiceSettings.newBuilder()
                            .setTransportChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create()).build()))
                            .setAdminClient(AdminClient.create(AdminClientSettings.newBuilder().setRegion(path.location().extractRegion())
                                    .setServiceClient(AdminServiceClient.create(AdminServiceSettings.newBuilder()
                                            .setTransportChannelProvider(channelProvider).setCredentialsProvider(NoCredentialsProvider.create()).build()))
                                    .build()));
                }
                catch (IOException e) {
                    // Client creation declares IOException, which the lambda cannot throw.
                    throw new RuntimeException(e);
                }
            }
            final Publisher publisher = Publisher.create(settings.build());
            // Blocks until the publisher is running. If it fails to start, awaitRunning throws an
            // exception whose cause handleBatch reports.
            publisher.startAsync().awaitRunning();
            return publisher;
        };
        LOGGER.infof("Using default Pub/Sub Lite publishers for project '%s' in '%s'", projectId, region);
    }

    void close() {
        publishers.forEach((topic, publisher) -> {
            try {
                // Waits up to 5 seconds per publisher. A timeout or failure is only logged, so the
                // other publishers still stop.
                publisher.stopAsync().awaitTerminated(5, TimeUnit.SECONDS);
            }
            catch (Exception e) {
                LOGGER.warnf(e, "Exception while closing publisher of topic '%s'", topic);
            }
        });
        // Closed after the publishers that use it.
        if (channel != null) {
            channel.shutdown();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        final List<String> topics = new ArrayList<>();
        // Index i of deliveries and of topics matches records[i].
        final List<ApiFuture<String>> deliveries = new ArrayList<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String topic = streamNameMapper.map(record.destination());
            final PubsubMessage.Builder message = PubsubMessage.newBuilder();
            if (record.value() != null) {
                message.setData(ByteString.copyFrom(getBytes(record.value())));
            }
            if (orderingEnabled) {
                // Keyless events all get the nullKey placeholder, so they share one message key.
                message.setOrderingKey(record.key() != null ? getString(record.key()) : nullKey);
            }
            try {
                // Publishes asynchronously. The first record for a topic builds and starts its
                // publisher here and blocks until it runs.
                deliveries.add(publishers.computeIfAbsent(topic, publisherBuilder::get).publish(message.build()));
            }
            catch (RuntimeException e) {
                // a publisher that failed to start says why in its cause
                final Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new RuntimeException("Failed to send record to topic '" + topic + "': " + cause.getMessage(), e);
            }
            topics.add(topic);
        }
        for (int i = 0; i < records.size(); i++) {
            try {
                // Waiting in record order means a failed delivery at index i ends the loop, so
                // records from i on stay unmarked while earlier ones are already marked.
                deliveries.get(i).get();
            }
            catch (ExecutionException e) {
                // The ExecutionException's cause is the delivery error, and it becomes this
                // exception's cause.
                throw new RuntimeException("Failed to send record to topic '" + topics.get(i) + "': " + e.getCause().getMessage(), e.getCause());
            }
            committer.markProcessed(records.get(i));
        }
        // Reached only after every delivery succeeded.
        committer.markBatchFinished();
    }
}
