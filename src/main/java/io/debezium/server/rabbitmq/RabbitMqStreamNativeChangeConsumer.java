/*
 * Sends change events over the RabbitMQ stream protocol, with one producer per mapped stream name
 * drawn from a shared Environment. connect builds the environment with defaults for host, port and
 * credentials, and must run before handleBatch. Each batch's sends are asynchronous: their confirm
 * callbacks count down one latch and keep the first failure. The batch is committed only when
 * every confirm arrives in time and none failed. close closes every producer and then the
 * environment.
 */
package io.debezium.server.rabbitmq;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.rabbitmq.stream.Environment;
import com.rabbitmq.stream.MessageBuilder;
import com.rabbitmq.stream.Producer;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Sends each change event's value to the RabbitMQ stream named after its destination (created when missing) with
 * the stream protocol, the key as message id, and awaits the confirms of each batch.
 */
@Named("rabbitmqstream")
@Dependent
public class RabbitMqStreamNativeChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(RabbitMqStreamNativeChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.rabbitmqstream.";

    /**
     * Producers keyed by stream name, created on first use and removed by close.
     */
    private final Map<String, Producer> producers = new HashMap<>();
    private Environment environment;
    private long ackTimeout;

    void connect() {
        final Config config = config();
        final String host = config.getOptionalValue(PROP_PREFIX + "connection.host", String.class).orElse("localhost");
        // 5552 is the stream protocol's default port, as the error message below reflects.
        final int port = config.getOptionalValue(PROP_PREFIX + "connection.port", Integer.class).orElse(5552);
        ackTimeout = config.getOptionalValue(PROP_PREFIX + "ackTimeout", Long.class).orElse(30_000L);
        try {
            environment = Environment.builder().host(host).port(port)
                    .username(config.getOptionalValue(PROP_PREFIX + "connection.username", String.class).orElse("guest"))
                    .password(config.getOptionalValue(PROP_PREFIX + "connection.password", String.class).orElse("guest"))
                    .virtualHost(config.getOptionalValue(PROP_PREFIX + "connection.virtual.host", String.class).orElse("/"))
                    .build();
        }
        catch (Exception e) {
            throw new RuntimeException("rabbitmqstream sink: cannot connect to RabbitMQ stream port at " + host + ":" + port + ": " + e.getMessage(), e);
        }
        LOGGER.infof("Connected to RabbitMQ streams at %s:%d", host, port);
    }

    void close() {
        // Producers close before their environment. Clearing the map means a later batch would
        // build fresh producers.
        producers.values().forEach(Producer::close);
        producers.clear();
        if (environment != null) {
            environment.close();
            environment = null;
        }
    }

    /**
     * Creates the stream first, so a missing one exists before the producer is built. An exception
     * from either step is rewrapped with the stream name.
     */
    private Producer producer(String stream) {
        try {
            environment.streamCreator().stream(stream).create();
            return environment.producerBuilder().stream(stream).build();
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to set up a producer for stream '" + stream + "': " + e.getMessage(), e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // One count per record. An empty batch starts at zero, so the await below returns at once
        // and the batch is finished.
        final CountDownLatch confirms = new CountDownLatch(records.size());
        // Holds the message for the first unconfirmed send. compareAndSet keeps later failures
        // from replacing it.
        final AtomicReference<String> failure = new AtomicReference<>();
        final Set<String> streams = new LinkedHashSet<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String stream = streamNameMapper.map(record.destination());
            streams.add(stream);
            final Producer producer = producers.computeIfAbsent(stream, this::producer);
            final byte[] value = getBytes(record.value());
            // A null value is sent as an empty body.
            MessageBuilder message = producer.messageBuilder().addData(value == null ? new byte[0] : value);
            if (record.key() != null) {
                // The message id is set only when the key is non-null.
                message = message.properties().messageId(getString(record.key())).messageBuilder();
            }
            try {
                producer.send(message.build(), status -> {
                    if (!status.isConfirmed()) {
                        failure.compareAndSet(null, "Failed to send record to stream '" + stream + "': response code " + status.getCode());
                    }
                    // Counts down on failures too, so a rejected send does not leave the wait
                    // running until the timeout.
                    confirms.countDown();
                });
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to stream '" + stream + "': " + e.getMessage(), e);
            }
        }
        // ackTimeout bounds the wait for the whole batch, not for each record.
        if (!confirms.await(ackTimeout, TimeUnit.MILLISECONDS)) {
            throw new RuntimeException("Timed out waiting for confirms of records sent to streams " + streams);
        }
        // Checked only after every confirm has arrived, so no callback can still change it.
        if (failure.get() != null) {
            throw new RuntimeException(failure.get());
        }
        for (ChangeEvent<Object, Object> record : records) {
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
