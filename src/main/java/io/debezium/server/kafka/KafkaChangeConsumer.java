/*
 * Publishes change events to Kafka through one producer. That producer is either an injected one
 * marked @CustomConsumerBuilder or one built from the debezium.sink.kafka.producer.* settings with
 * the prefix stripped, and start must run before handleBatch. A batch is sent in two passes. First
 * every record is handed to the producer with its key, value and headers, using the mapped
 * destination as topic. Then each send's acknowledgement is awaited in batch order and the record
 * is marked processed. The records are thus in flight together, while the marking follows the
 * batch order.
 */
package io.debezium.server.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.engine.Header;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;

/**
 * An implementation of the {@link DebeziumEngine.ChangeConsumer} interface that publishes change event messages
 * to Kafka topics; every {@code debezium.sink.kafka.producer.*} setting is handed to the producer.
 */
@Named("kafka")
@Dependent
public class KafkaChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(KafkaChangeConsumer.class);

    private static final String PROP_PREFIX_PRODUCER = "debezium.sink.kafka.producer.";

    private KafkaProducer<Object, Object> producer;

    @Inject
    @CustomConsumerBuilder
    Instance<KafkaProducer<Object, Object>> customKafkaProducer;

    void start() {
        if (customKafkaProducer.isResolvable()) {
            producer = customKafkaProducer.get();
            LOGGER.infof("Obtained custom configured KafkaProducer '%s'", producer);
            return;
        }
        final Map<String, Object> producerConfig = getConfigSubset(config(), PROP_PREFIX_PRODUCER);
        // send() waits up to max.block.ms for the topic's metadata, which a producer that lost its broker has dropped:
        // unless set, bound that wait by a configured delivery timeout so a batch fails within it when the broker is down
        if (producerConfig.containsKey(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG)) {
            // Example: delivery.timeout.ms=30000 with no max.block.ms gives max.block.ms=30000; an
            // explicit max.block.ms is kept as set.
            producerConfig.putIfAbsent(ProducerConfig.MAX_BLOCK_MS_CONFIG, producerConfig.get(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG));
        }
        producer = new KafkaProducer<>(producerConfig);
        LOGGER.info("Kafka producer started");
    }

    void close() {
        if (producer == null) {
            return;
        }
        try {
            // Waits at most five seconds for pending sends; a failure is only logged.
            producer.close(Duration.ofSeconds(5));
        }
        catch (Exception e) {
            LOGGER.warn("Exception while closing the Kafka producer", e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // topics is index-aligned with acks and records, so the i-th wait can name the topic of
        // the i-th record.
        final List<String> topics = new ArrayList<>(records.size());
        final List<Future<RecordMetadata>> acks = new ArrayList<>(records.size());
        for (ChangeEvent<Object, Object> record : records) {
            final String topic = streamNameMapper.map(record.destination());
            LOGGER.tracef("Sending record to topic '%s'", topic);
            topics.add(topic);
            try {
                // Partition and timestamp are passed as null and left to the producer. A header
                // value that is neither String nor byte[] fails here and is wrapped like a send
                // failure.
                acks.add(producer.send(new ProducerRecord<>(topic, null, null, record.key(), record.value(), convertHeaders(record))));
            }
            catch (RuntimeException e) {
                throw new RuntimeException("Failed to send record to '" + topic + "'", e);
            }
        }
        for (int i = 0; i < records.size(); i++) {
            try {
                // get blocks until the broker acknowledges the record or the send fails. An
                // interrupt propagates as InterruptedException.
                acks.get(i).get();
            }
            catch (ExecutionException e) {
                // The cause is rethrown wrapped. Records before it stay marked processed, and the
                // later ones are not marked.
                throw new RuntimeException("Failed to send record to '" + topics.get(i) + "'", e.getCause());
            }
            committer.markProcessed(records.get(i));
        }
        committer.markBatchFinished();
    }

    private Headers convertHeaders(ChangeEvent<Object, Object> record) {
        final Headers headers = new RecordHeaders();
        final List<Header<Object>> recordHeaders = record.headers();
        // A null header list yields an empty set of headers.
        if (recordHeaders != null) {
            for (Header<Object> header : recordHeaders) {
                headers.add(header.getKey(), getBytes(header.getValue()));
            }
        }
        return headers;
    }
}
