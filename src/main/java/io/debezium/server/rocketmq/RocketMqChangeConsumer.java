/*
 * Creates a RocketMQ producer and sends each batch of change events through it one record at a
 * time, blocking on every send. connect must run before handleBatch, because handleBatch uses the
 * producer field without a null check; close shuts the producer down and clears the field. A
 * record is marked processed only after the broker answers SEND_OK. The batch is marked finished
 * only when every record has got that far, so any failure throws out of handleBatch and leaves the
 * rest of the batch unmarked.
 */
package io.debezium.server.rocketmq;

import java.util.List;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.message.Message;
import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;

/**
 * Sends every change event to the Apache RocketMQ topic named by its destination, the event value as message body
 * and the event key as message key (the changes of one key keep to one queue). RocketMQ takes no message without a body, so a tombstone fails the batch.
 */
@Named("rocketmq")
@Dependent
public class RocketMqChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(RocketMqChangeConsumer.class);

    private static final String PROP_PRODUCER_PREFIX = "debezium.sink.rocketmq.producer.";
    private static final String PROP_NAME_SRV_ADDR = PROP_PRODUCER_PREFIX + "name.srv.addr";
    private static final String PROP_GROUP = PROP_PRODUCER_PREFIX + "group";
    private static final String PROP_SEND_MSG_TIMEOUT = PROP_PRODUCER_PREFIX + "send.msg.timeout";

    /**
     * SelectMessageQueueByHash takes the key's hash code modulo the topic's queue count. A key
     * therefore lands on the same queue only while that count stays the same.
     */
    private static final MessageQueueSelector QUEUE_BY_KEY = new SelectMessageQueueByHash();

    /**
     * Null before connect and after close. It holds either the injected producer or one built and
     * started by connect.
     */
    private DefaultMQProducer producer;

    /**
     * If a bean with this qualifier can be resolved, connect uses it as it is: no group, name
     * server or timeout is applied and start is not called, so that producer must already be
     * started.
     */
    @Inject
    @CustomConsumerBuilder
    Instance<DefaultMQProducer> customRocketMqProducer;

    void connect() {
        if (customRocketMqProducer.isResolvable()) {
            producer = customRocketMqProducer.get();
            LOGGER.infof("Obtained custom configured RocketMQ producer '%s'", producer);
            return;
        }
        final Config config = config();
        // An unset group becomes "debezium". An unset address on the next line becomes the local
        // default.
        producer = new DefaultMQProducer(config.getOptionalValue(PROP_GROUP, String.class).orElse("debezium"));
        producer.setNamesrvAddr(config.getOptionalValue(PROP_NAME_SRV_ADDR, String.class).orElse("127.0.0.1:9876"));
        // The timeout is set only when it is configured; otherwise the producer keeps its own
        // default.
        config.getOptionalValue(PROP_SEND_MSG_TIMEOUT, Integer.class).ifPresent(producer::setSendMsgTimeout);
        try {
            producer.start();
        }
        catch (MQClientException e) {
            // Rethrown unchecked because connect declares no checked exception. The message names
            // the name server address, which is the usual cause of a failed start.
            throw new RuntimeException("Failed to start the RocketMQ producer for name server '" + producer.getNamesrvAddr() + "'", e);
        }
        LOGGER.infof("RocketMQ producer of group '%s' started for name server '%s'", producer.getProducerGroup(), producer.getNamesrvAddr());
    }

    void close() {
        if (producer != null) {
            try {
                // This also shuts down an injected custom producer, since close does not check
                // where the producer came from.
                producer.shutdown();
            }
            catch (Exception e) {
                LOGGER.warn("Exception while closing the RocketMQ producer", e);
            }
            // Cleared so that a second close call does nothing.
            producer = null;
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String topic = streamNameMapper.map(record.destination());
            final String key = getString(record.key());
            // Passes null as the tag argument. The key becomes the message key, and the body comes
            // from the value through getBytes.
            final Message message = new Message(topic, null, key, getBytes(record.value()));
            final SendResult result;
            try {
                // the changes of one key go to one queue of the topic, so they are read back in order
                result = key == null ? producer.send(message) : producer.send(message, QUEUE_BY_KEY, key);
            }
            catch (InterruptedException e) {
                // Rethrown unchanged so that the interrupt reaches the engine as an
                // InterruptedException, instead of being wrapped by the catch-all below.
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to '" + topic + "' through name server '" + producer.getNamesrvAddr() + "'", e);
            }
            // A synchronous send can return without throwing yet report a status other than
            // SEND_OK, for example a flush or replica timeout. That case is treated as a failure
            // so the record is never committed.
            if (result.getSendStatus() != SendStatus.SEND_OK) {
                throw new RuntimeException("Failed to send record to '" + topic + "': status " + result.getSendStatus());
            }
            // Marked only after a confirmed send, so a restart resends the first record that
            // failed and everything after it.
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }
}
