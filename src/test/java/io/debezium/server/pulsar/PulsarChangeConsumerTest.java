package io.debezium.server.pulsar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pulsar.client.api.Consumer;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.Schema;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;

/**
 * Needs the Pulsar broker of stubs/pulsar/start.sh on 127.0.0.1:6650.
 */
public class PulsarChangeConsumerTest {

    private static final String SERVICE_URL = "pulsar://127.0.0.1:6650";

    @Test
    public void shouldProduceEachEventWithItsKeyToTheTopicOfItsDestination() throws Exception {
        // The millisecond prefix, ending in a dot, makes topic names such as
        // test<millis>.customers unique per run.
        final String prefix = "test" + System.currentTimeMillis() + ".";
        // The resources close in reverse order, app first and client last. Batching is turned off
        // in the producer settings.
        try (PulsarClient client = PulsarClient.builder().serviceUrl(SERVICE_URL).build();
                Consumer<String> customers = subscribe(client, prefix + "customers");
                Consumer<String> orders = subscribe(client, prefix + "orders");
                TestApp app = TestApp.start("debezium.sink.type=pulsar", "debezium.sink.pulsar.client.serviceUrl=" + SERVICE_URL,
                        "debezium.sink.pulsar.tenant=public", "debezium.sink.pulsar.namespace=default",
                        "debezium.sink.pulsar.producer.batchingEnabled=false")) {
            app.event(prefix + "customers", "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anne\"},\"op\":\"c\"}");
            app.event(prefix + "orders", "{\"id\":7}", "{\"after\":{\"id\":7,\"total\":3},\"op\":\"c\"}");
            app.event(prefix + "customers", "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anna\"},\"op\":\"u\"}");
            // The two customer reads must return "Anne" and then "Anna", in send order, each with
            // key {"id":1}.
            assertEquals(List.of("{\"id\":1}={\"after\":{\"id\":1,\"name\":\"Anne\"},\"op\":\"c\"}",
                    "{\"id\":1}={\"after\":{\"id\":1,\"name\":\"Anna\"},\"op\":\"u\"}"), List.of(read(customers), read(customers)));
            assertEquals("{\"id\":7}={\"after\":{\"id\":7,\"total\":3},\"op\":\"c\"}", read(orders));
        }
    }

    @Test
    public void shouldFailTheStartWhenNoBrokerAnswersAtTheServiceUrl() throws Exception {
        // Binding port 0 yields a free port, and the socket is closed at once so nothing should
        // answer there.
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final String url = "pulsar://127.0.0.1:" + port;
        // lookupTimeoutMs=3000 bounds how long the client waits for the broker. close() is chained
        // in case start succeeds, though the assertion expects it to throw.
        final Exception e = assertThrows(Exception.class, () -> TestApp.start("debezium.sink.type=pulsar",
                "debezium.sink.pulsar.client.serviceUrl=" + url, "debezium.sink.pulsar.client.lookupTimeoutMs=3000").close());
        final StringBuilder messages = new StringBuilder();
        // Collects the messages of the exception and its causes, since the URL may appear only on
        // a wrapped cause.
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        // The URL must appear between single quotes.
        assertTrue(messages.toString().contains("'" + url + "'"), messages.toString());
    }

    private static Consumer<String> subscribe(PulsarClient client, String name) throws Exception {
        // The topic path repeats the tenant and namespace given to the sink. Starting at the
        // earliest position keeps messages published before the first receive.
        return client.newConsumer(Schema.STRING).topic("persistent://public/default/" + name).subscriptionName("test")
                .subscriptionInitialPosition(SubscriptionInitialPosition.Earliest).subscribe();
    }

    private static String read(Consumer<String> consumer) throws Exception {
        // Waits up to 30 s; a null result means nothing came, and the assertion names the topic.
        final Message<String> message = consumer.receive(30, TimeUnit.SECONDS);
        assertTrue(message != null, "no message on " + consumer.getTopic());
        consumer.acknowledge(message);
        // Formatted as key=value, matching the expected strings above.
        return message.getKey() + "=" + message.getValue();
    }
}
