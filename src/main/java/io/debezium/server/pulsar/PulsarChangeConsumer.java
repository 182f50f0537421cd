/*
 * Publishes change events to Pulsar topics under one tenant and namespace. connect builds the
 * client from the debezium.sink.pulsar.client. settings and probes the broker. Producers are then
 * created per topic on first use, configured from the producer. settings, and reused across
 * batches. handleBatch first sends every event of the batch asynchronously, then waits for the
 * sends in record order, marking each record processed once its send is acknowledged. close
 * releases the producers and then the client.
 */
package io.debezium.server.pulsar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.TypedMessageBuilder;
import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Produces each change event to the Pulsar topic {@code persistent://<tenant>/<namespace>/<destination>}, the event's
 * key as the message key and its value as the message value; the sends of a batch are awaited before it is finished.
 */
@Named("pulsar")
@Dependent
public class PulsarChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(PulsarChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.pulsar.";
    private static final String PROP_CLIENT_PREFIX = PROP_PREFIX + "client.";
    private static final String PROP_PRODUCER_PREFIX = PROP_PREFIX + "producer.";
    private static final String PROP_TENANT = PROP_PREFIX + "tenant";
    private static final String PROP_NAMESPACE = PROP_PREFIX + "namespace";

    /**
     * Keyed by full topic name; filled by producer and emptied by close.
     */
    private final Map<String, Producer<String>> producers = new HashMap<>();
    private PulsarClient pulsarClient;
    private Map<String, Object> producerConfig;
    private String tenant;
    private String namespace;

    void connect() {
        final Config config = config();
        final Map<String, Object> clientConfig = getConfigSubset(config, PROP_CLIENT_PREFIX);
        producerConfig = getConfigSubset(config, PROP_PRODUCER_PREFIX);
        // Without these settings, the topics live under public/default.
        tenant = config.getOptionalValue(PROP_TENANT, String.class).orElse("public");
        namespace = config.getOptionalValue(PROP_NAMESPACE, String.class).orElse("default");
        // Read only for log and error messages; the client itself takes it from clientConfig.
        final Object serviceUrl = clientConfig.get("serviceUrl");
        try {
            pulsarClient = PulsarClient.builder().loadConf(clientConfig).build();
            // building connects nowhere: ask the broker about a topic (creating nothing) so that the start fails when none answers
            try {
                pulsarClient.getPartitionsForTopic(topicName("debezium-server-check"), false).get();
            }
            catch (ExecutionException e) {
                // A missing topic still proves that a broker replied, so only other failures stop
                // the start.
                if (!(e.getCause() instanceof PulsarClientException.TopicDoesNotExistException)) {
                    throw e;
                }
            }
        }
        catch (PulsarClientException | ExecutionException e) {
            // Releases the half-built client before failing.
            close();
            throw new RuntimeException("Cannot connect to Pulsar at '" + serviceUrl + "'", e);
        }
        catch (InterruptedException e) {
            close();
            // Restores the interrupt flag, which catching InterruptedException cleared.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while connecting to Pulsar at '" + serviceUrl + "'", e);
        }
        LOGGER.infof("Using Pulsar at '%s', namespace '%s/%s'", serviceUrl, tenant, namespace);
    }

    void close() {
        // Every producer and the client are closed even when one of them throws; errors are only
        // logged, because close also runs on failed connects.
        producers.values().forEach(producer -> {
            try {
                producer.close();
            }
            catch (Exception e) {
                LOGGER.warnf(e, "Exception while closing the Pulsar producer of '%s'", producer.getTopic());
            }
        });
        producers.clear();
        if (pulsarClient != null) {
            try {
                pulsarClient.close();
            }
            catch (Exception e) {
                LOGGER.warn("Exception while closing the Pulsar client", e);
            }
            pulsarClient = null;
        }
    }

    private String topicName(String name) {
        return "persistent://" + tenant + "/" + namespace + "/" + name;
    }

    private Producer<String> producer(String topic) throws PulsarClientException {
        Producer<String> producer = producers.get(topic);
        if (producer == null) {
            // Created on the first message for a topic, so start-up opens no producers.
            producer = pulsarClient.newProducer(Schema.STRING).loadConf(producerConfig).topic(topic).create();
            producers.put(topic, producer);
        }
        return producer;
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        final List<CompletableFuture<?>> sends = new ArrayList<>();
        // Parallel to sends: each record adds exactly one send and one topic or throws, so index i
        // also names records.get(i).
        final List<String> topics = new ArrayList<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String destination = streamNameMapper.map(record.destination());
            final String topic = topicName(destination);
            try {
                // A failure here, before any wait, leaves every record of the batch unmarked.
                final TypedMessageBuilder<String> message = producer(topic).newMessage().value(getString(record.value()));
                if (record.key() != null) {
                    message.key(getString(record.key()));
                }
                // Sending without waiting lets the messages of the batch travel together; the
                // waits below keep the order in which records are marked.
                sends.add(message.sendAsync());
                topics.add(topic);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to '" + topic + "'", e);
            }
        }
        for (int i = 0; i < sends.size(); i++) {
            try {
                // Waiting in order means a failed send stops marking at that record, leaving
                // earlier records marked and later ones unmarked.
                sends.get(i).get();
            }
            catch (ExecutionException e) {
                // The cause is passed on, since ExecutionException only wraps the real error.
                throw new RuntimeException("Failed to send record to '" + topics.get(i) + "'", e.getCause());
            }
            committer.markProcessed(records.get(i));
        }
        committer.markBatchFinished();
    }
}
