/*
 * Publishes each batch of change events to SNS. connect first fixes the topic ARN prefix from the
 * required region and account id, then takes an injected client or builds one from the optional
 * endpoint and credentials. handleBatch sends each non-null value synchronously, one record at a
 * time, and marks every record processed, tombstones included. connect must run before
 * handleBatch, which uses client and topicArnPrefix directly. close closes only a client that
 * connect built.
 */
package io.debezium.server.sns;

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
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;

/**
 * Publishes every change event value to the SNS topic named after its destination,
 * {@code arn:aws:sns:<region>:<account.id>:<name>}.
 */
@Named("sns")
@Dependent
public class SnsChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(SnsChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.sns.";

    private SnsClient client;
    /**
     * For example, region eu-west-1 and account id 123456789012 give
     * "arn:aws:sns:eu-west-1:123456789012:". Destination "orders" then maps to the ARN ending in
     * ":orders".
     */
    private String topicArnPrefix;

    @Inject
    @CustomConsumerBuilder
    Instance<SnsClient> customClient;

    void connect() {
        final Config config = config();
        final String region = config.getValue(PROP_PREFIX + "region", String.class);
        // Computed before the custom-client check, so both paths need region and account.id.
        // getValue fails at connect when either is missing.
        topicArnPrefix = "arn:aws:sns:" + region + ":" + config.getValue(PROP_PREFIX + "account.id", String.class) + ":";
        if (customClient != null && customClient.isResolvable()) {
            client = customClient.get();
            LOGGER.infof("Obtained custom configured SnsClient '%s'", client);
            return;
        }
        final SnsClientBuilder builder = SnsClient.builder()
                .region(Region.of(region))
                .httpClientBuilder(UrlConnectionHttpClient.builder());
        // An endpoint override lets the client talk to a non-AWS SNS-compatible endpoint, such as
        // a local emulator.
        config.getOptionalValue(PROP_PREFIX + "endpoint", String.class).ifPresent(endpoint -> builder.endpointOverride(URI.create(endpoint)));
        final String accessKeyId = config.getOptionalValue(PROP_PREFIX + "access.key.id", String.class).orElse(null);
        // When access.key.id is set, secret.access.key becomes required and static credentials are
        // used. Without it, the SDK's default provider chain looks for credentials, for example in
        // environment variables or a profile.
        builder.credentialsProvider(accessKeyId == null ? DefaultCredentialsProvider.builder().build()
                : StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId,
                        config.getValue(PROP_PREFIX + "secret.access.key", String.class))));
        client = builder.build();
        LOGGER.info("Using default SnsClient");
    }

    void close() {
        try {
            // An injected client is left open, because close does not treat it as owned by this
            // consumer.
            if (client != null && (customClient == null || !customClient.isResolvable())) {
                client.close();
            }
        }
        catch (Exception e) {
            LOGGER.warn("Exception while closing SNS client", e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String topicArn = topicArnPrefix + streamNameMapper.map(record.destination());
            // SNS takes no empty message, so a tombstone is not published
            if (record.value() != null) {
                try {
                    client.publish(r -> r.topicArn(topicArn).message(getString(record.value())));
                }
                catch (Exception e) {
                    // The exception leaves the batch unfinished, so the records already marked
                    // before it are not committed by markBatchFinished.
                    throw new RuntimeException("Failed to publish record to topic '" + topicArn + "': " + e.getMessage(), e);
                }
            }
            // Marked even when nothing was published, so the offset moves past tombstones instead
            // of replaying them.
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
