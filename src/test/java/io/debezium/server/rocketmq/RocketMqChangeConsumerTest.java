/*
 * Tests the rocketmq sink against a running name server and broker. Events go to two fresh topics
 * and are read back with a pull consumer that is assigned by hand to every queue of both topics
 * from offset 0. Each topic's records must keep their send order and carry the event key as
 * message keys. A second test points the sink at a port where nothing listens and expects the
 * failed send to be logged with that address.
 */
package io.debezium.server.rocketmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.rocketmq.client.consumer.DefaultLitePullConsumer;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

/**
 * Needs the RocketMQ name server on 127.0.0.1:9876 and its broker (stubs/rocketmq/start.sh).
 */
public class RocketMqChangeConsumerTest {

    private static final String NAME_SERVER = "127.0.0.1:9876";

    @Test
    public void shouldSendEachEventToTheTopicOfItsDestination() throws Exception {
        // Topic names with nanoTime are new on each run, so reading from offset 0 sees only this
        // run's messages.
        final String a = "customers" + System.nanoTime();
        final String b = "orders" + System.nanoTime();
        try (TestApp app = TestApp.start("debezium.sink.type=rocketmq", "debezium.sink.rocketmq.producer.name.srv.addr=" + NAME_SERVER)) {
            app.event(a, "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(b, "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"r\"}");
            app.event(a, "{\"id\":1}", "{\"before\":{\"id\":1},\"op\":\"d\"}");

            // The consumer group name is unique per run too, and with auto-commit off no consumed
            // offsets are committed for it.
            final DefaultLitePullConsumer consumer = new DefaultLitePullConsumer("readback" + System.nanoTime());
            consumer.setNamesrvAddr(NAME_SERVER);
            consumer.setAutoCommit(false);
            consumer.start();
            final List<String> received = new ArrayList<>();
            try {
                // the topics exist once the sink has sent to them
                for (int i = 0; i < 60 && consumer.assignment().isEmpty(); i++) {
                    // Up to 60 tries, 500 ms apart after a failure: fetching queues throws
                    // MQClientException while a topic does not yet exist, and the loop ends once
                    // assign has given the consumer a non-empty assignment; if only b is missing,
                    // nothing is assigned and both are fetched again.
                    try {
                        final Collection<MessageQueue> queues = new ArrayList<>(consumer.fetchMessageQueues(a));
                        queues.addAll(consumer.fetchMessageQueues(b));
                        consumer.assign(queues);
                        for (MessageQueue queue : queues) {
                            // Each queue is read from its first offset, so messages sent before
                            // the assignment are not skipped.
                            consumer.seek(queue, 0);
                        }
                    }
                    catch (MQClientException e) {
                        Thread.sleep(500);
                    }
                }
                // At most 30 polls of up to one second each, stopping once three messages are in.
                for (int i = 0; i < 30 && received.size() < 3; i++) {
                    for (MessageExt m : consumer.poll(1000)) {
                        received.add(m.getTopic() + " " + m.getKeys() + " " + new String(m.getBody(), StandardCharsets.UTF_8));
                    }
                }
            }
            finally {
                // In finally so a failing fetch or poll still stops the consumer.
                consumer.shutdown();
            }
            // Records are split by topic before comparing, so only the order within each topic is
            // asserted, not how the two topics interleave.
            assertEquals(List.of(a + " {\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", a + " {\"id\":1} {\"before\":{\"id\":1},\"op\":\"d\"}"),
                    received.stream().filter(r -> r.startsWith(a + " ")).toList());
            assertEquals(List.of(b + " {\"id\":7} {\"after\":{\"id\":7},\"op\":\"r\"}"),
                    received.stream().filter(r -> r.startsWith(b + " ")).toList());
        }
    }

    @Test
    public void shouldFailTheBatchWithNoNameServer() throws Exception {
        final String closed;
        // Port 0 makes the system pick a free port; closing the socket right away leaves an
        // address where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "127.0.0.1:" + socket.getLocalPort();
        }
        // The 2000 ms send timeout bounds how long the failing send takes before its error shows
        // up.
        try (TestApp app = TestApp.start("debezium.sink.type=rocketmq", "debezium.sink.rocketmq.producer.name.srv.addr=" + closed,
                "debezium.sink.rocketmq.producer.send.msg.timeout=2000")) {
            app.event("customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            // The failure is expected in the log, not as an exception from start or event, and the
            // log text must name the unreachable address.
            final String log = app.awaitLog("Failed to send record to 'customers'");
            assertTrue(log.contains(closed), log);
        }
    }
}
