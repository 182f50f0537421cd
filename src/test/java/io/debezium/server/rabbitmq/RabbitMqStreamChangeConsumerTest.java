/*
 * Tests the rabbitmq sink against a live local broker. The first test declares a throwaway topic
 * exchange and binds a server-named queue to it with the catch-all pattern #. It then starts the
 * app publishing to that exchange, feeds it three events, and polls the queue until all three are
 * read, checking each one's routing key, message id and body in send order. The second test checks
 * that a wrong password makes the start fail with a message naming the host and the broker's
 * refusal.
 */
package io.debezium.server.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import io.debezium.server.TestApp;

/**
 * Needs the RabbitMQ at 127.0.0.1:5672 (guest/guest).
 */
public class RabbitMqStreamChangeConsumerTest {

    /**
     * Starts the app with the rabbitmq sink pointed at the local broker as guest, varying only the
     * password and exchange; routingKeyFromTopicName=true is the setting the first test relies on
     * to get each event's destination as its routing key.
     */
    private static TestApp start(String password, String exchange) throws Exception {
        return TestApp.start("debezium.sink.type=rabbitmq", "debezium.sink.rabbitmq.connection.host=127.0.0.1",
                "debezium.sink.rabbitmq.connection.port=5672", "debezium.sink.rabbitmq.connection.username=guest",
                "debezium.sink.rabbitmq.connection.password=" + password, "debezium.sink.rabbitmq.exchange=" + exchange,
                "debezium.sink.rabbitmq.routingKeyFromTopicName=true");
    }

    @Test
    public void shouldPublishEachValueToTheExchangeWithItsDestinationAsRoutingKey() throws Exception {
        // The nanoTime suffix gives each run a new exchange, so messages left by an earlier run
        // cannot be read here.
        final String exchange = "dbz" + System.nanoTime();
        final ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            // Non-durable and auto-deleted, so the broker drops the exchange once nothing is bound
            // to it; it is declared before the app starts, so the app's publishes have a target.
            channel.exchangeDeclare(exchange, "topic", false, true, null);
            final String queue = channel.queueDeclare().getQueue();
            // The pattern # matches every routing key, so all three events land in this queue
            // whatever their destination.
            channel.queueBind(queue, exchange, "#");
            try (TestApp app = start("guest", exchange)) {
                app.event("server.inventory.customers", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
                app.event("server.inventory.orders", "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"r\"}");
                app.event("server.inventory.customers", "{\"id\":1}", "{\"before\":{\"id\":1},\"op\":\"d\"}");

                final List<String> received = new ArrayList<>();
                // At most 300 polls with a 100 ms pause whenever the queue is empty, so about 30
                // seconds in all, ending as soon as three messages are in; with autoAck true,
                // basicGet removes each message as it reads it.
                for (int i = 0; i < 300 && received.size() < 3; i++) {
                    final GetResponse msg = channel.basicGet(queue, true);
                    if (msg == null) {
                        Thread.sleep(100);
                        continue;
                    }
                    received.add(msg.getEnvelope().getRoutingKey() + " " + msg.getProps().getMessageId() + " "
                            + new String(msg.getBody(), StandardCharsets.UTF_8));
                }
                // The expected order is the order of the app.event calls, and the message id
                // carries the event key.
                assertEquals(List.of("server.inventory.customers {\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}",
                        "server.inventory.orders {\"id\":7} {\"after\":{\"id\":7},\"op\":\"r\"}",
                        "server.inventory.customers {\"id\":1} {\"before\":{\"id\":1},\"op\":\"d\"}"), received);
            }
        }
    }

    @Test
    public void shouldFailTheStartWithWrongCredentials() {
        final RuntimeException e = assertThrows(RuntimeException.class, () -> start("wrong", "amq.topic"));
        final String text = chain(e);
        assertTrue(text.contains("rabbitmq sink: cannot connect to RabbitMQ at 127.0.0.1:5672") && text.contains("ACCESS_REFUSED"), text);
    }

    /**
     * Joins the message of e and of each of its causes, one per line, so the assertions can find
     * text raised deep in the cause chain; a cause without a message adds the word null.
     */
    static String chain(Throwable e) {
        final StringBuilder text = new StringBuilder();
        for (; e != null; e = e.getCause()) {
            text.append(e.getMessage()).append('\n');
        }
        return text.toString();
    }
}
