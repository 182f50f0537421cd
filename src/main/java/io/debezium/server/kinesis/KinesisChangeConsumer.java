/*
 * Sends each change event to Amazon Kinesis with a synchronous putRecord. The mapped destination
 * names the stream, the event key is the partition key, and the value becomes the record data.
 * connect must run first: it reads the key used for null event keys, then takes an injected client
 * marked @CustomConsumerBuilder or builds one from the debezium.sink.kinesis.* settings with the
 * URL-connection HTTP client. Records go one at a time in batch order, each marked processed after
 * its put returns.
 */
package io.debezium.server.kinesis;

import java.net.URI;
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

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.kinesis.KinesisClient;
import software.amazon.awssdk.services.kinesis.KinesisClientBuilder;

/**
 * Puts every change event to the Kinesis stream named after its destination, the event key being the partition key.
 */
@Named("kinesis")
@Dependent
public class KinesisChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(KinesisChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.kinesis.";

    private KinesisClient client;
    private String nullKey;

    @Inject
    @CustomConsumerBuilder
    Instance<KinesisClient> customClient;

    void connect() {
        final Config config = config();
        // Read before the custom-client check, so it applies to an injected client too. For
        // example, a record with a null key and no setting is sent with partition key "default".
        nullKey = config.getOptionalValue(PROP_PREFIX + "null.key", String.class).orElse("default");
        if (customClient != null && customClient.isResolvable()) {
            client = customClient.get();
            LOGGER.infof("Obtained custom configured KinesisClient '%s'", client);
            return;
        }
        // kinesalite keeps a record sent in CBOR as a Node Buffer object, so speak JSON unless told otherwise
        if (System.getProperty("aws.cborEnabled") == null) {
            System.setProperty("aws.cborEnabled", "false");
        }
        // The region is required, and getValue fails at start without it.
        final KinesisClientBuilder builder = KinesisClient.builder()
                .region(Region.of(config.getValue(PROP_PREFIX + "region", String.class)))
                .httpClientBuilder(UrlConnectionHttpClient.builder());
        // An endpoint, when set, replaces the one the SDK derives from the region.
        config.getOptionalValue(PROP_PREFIX + "endpoint", String.class).ifPresent(endpoint -> builder.endpointOverride(URI.create(endpoint)));
        final String accessKeyId = config.getOptionalValue(PROP_PREFIX + "access.key.id", String.class).orElse(null);
        // With an access key id the secret becomes mandatory and static credentials are used.
        // Without one, the SDK's default provider chain looks the credentials up.
        builder.credentialsProvider(accessKeyId == null ? DefaultCredentialsProvider.builder().build()
                : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId,
                        config.getValue(PROP_PREFIX + "secret.access.key", String.class))));
        client = builder.build();
        LOGGER.info("Using default KinesisClient");
    }

    void close() {
        try {
            // Only a client built by connect is closed; an injected one is not.
            if (client != null && (customClient == null || !customClient.isResolvable())) {
                client.close();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Exception while closing Kinesis client", e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String streamName = streamNameMapper.map(record.destination());
            // A non-null key must be String or byte[], and a byte[] key is decoded as UTF-8.
            final String partitionKey = record.key() != null ? getString(record.key()) : nullKey;
            // Kinesis takes an empty record, so a tombstone is sent as one
            final byte[] data = record.value() != null ? getBytes(record.value()) : new byte[0];
            try {
                client.putRecord(r -> r.streamName(streamName).partitionKey(partitionKey).data(SdkBytes.fromByteArray(data)));
            }
            catch (Exception e) {
                // The first failing put stops the batch; earlier records are already marked
                // processed.
                throw new RuntimeException("Failed to send record to stream '" + streamName + "': " + e.getMessage(), e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
