/*
 * Publishes change events to a RabbitMQ exchange over AMQP 0-9-1, using one connection and one
 * channel in publisher-confirm mode. connect reads the exchange, routing settings and confirm
 * timeout, opens the connection from the connection. properties, and must run before handleBatch.
 * handleBatch publishes every record, waits once for all outstanding confirms, and only then
 * commits the whole batch.
 */
package io.debezium.server.rabbitmq;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Publishes each change event's value over AMQP 0-9-1 to a RabbitMQ exchange, with the key as message id, and awaits
 * the publisher confirms of each batch.
 */
@Named("rabbitmq")
@Dependent
public class RabbitMqStreamChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(RabbitMqStreamChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.rabbitmq.";

    private String exchange;
    /**
     * Fixed routing key, used unless routingKeyFromTopicName is set. In that case each record's
     * mapped destination is the routing key.
     */
    private String routingKey;
    private boolean routingKeyFromTopicName;
    /**
     * Milliseconds to wait for a batch's confirms. The default of 30 000 is 30 seconds.
     */
    private long ackTimeout;
    private Connection connection;
    private Channel channel;

    @SuppressWarnings({ "unchecked", "rawtypes" })
    void connect() {
        final Config config = config();
        // An empty exchange name selects AMQP's default exchange, which routes by queue name.
        exchange = config.getOptionalValue(PROP_PREFIX + "exchange", String.class).orElse("");
        routingKey = config.getOptionalValue(PROP_PREFIX + "routingKey", String.class).orElse("");
        routingKeyFromTopicName = config.getOptionalValue(PROP_PREFIX + "routingKeyFromTopicName", Boolean.class).orElse(false);
        ackTimeout = config.getOptionalValue(PROP_PREFIX + "ackTimeout", Long.class).orElse(30_000L);

        // host, port, username, password, virtual.host (the client's own names)
        final ConnectionFactory factory = new ConnectionFactory();
        // The connection. properties are passed with an empty prefix, so the client reads each key
        // under its own name.
        factory.load((Map) getConfigSubset(config, PROP_PREFIX + "connection."), "");
        try {
            connection = factory.newConnection();
            channel = connection.createChannel();
            // Publisher confirms must be on for waitForConfirmsOrDie in handleBatch to work.
            channel.confirmSelect();
        }
        catch (Exception e) {
            // Releases a connection opened before the failure, for example when createChannel
            // fails after newConnection succeeded.
            close();
            throw new RuntimeException("rabbitmq sink: cannot connect to RabbitMQ at " + factory.getHost() + ":" + factory.getPort()
                    + " (virtual host '" + factory.getVirtualHost() + "'): " + e.getMessage(), e);
        }
        LOGGER.infof("Connected to RabbitMQ at %s:%d, publishing to exchange '%s'", factory.getHost(), factory.getPort(), exchange);
    }

    void close() {
        try {
            if (connection != null) {
                // Closing the connection also closes its channel. Nulling it makes a repeated
                // close a no-op.
                connection.close();
                connection = null;
            }
        }
        catch (Exception e) {
            LOGGER.warn("Exception while closing RabbitMQ connection", e);
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        final Set<String> destinations = new LinkedHashSet<>();
        for (ChangeEvent<Object, Object> record : records) {
            final String destination = streamNameMapper.map(record.destination());
            destinations.add(destination);
            // Delivery mode 2 marks messages as persistent.
            final AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                    .messageId(getString(record.key()))
                    .deliveryMode(2)
                    .build();
            final byte[] value = getBytes(record.value());
            try {
                // A null value goes out as an empty body. For example, with
                // routingKeyFromTopicName on, a record mapped to 'inventory.orders' is published
                // with routing key 'inventory.orders'.
                channel.basicPublish(exchange, routingKeyFromTopicName ? destination : routingKey, props, value == null ? new byte[0] : value);
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to '" + destination + "' (exchange '" + exchange + "'): " + e.getMessage(), e);
            }
        }
        try {
            // Waits once for all confirms of the batch. A nack or a timeout throws, and then no
            // record of the batch is marked.
            channel.waitForConfirmsOrDie(ackTimeout);
        }
        catch (InterruptedException e) {
            // Rethrown as is, so an interruption is not reported as a send failure.
            throw e;
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to send records to " + destinations + " (exchange '" + exchange + "'), no publisher confirm: "
                    + e.getMessage(), e);
        }
        for (ChangeEvent<Object, Object> record : records) {
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
