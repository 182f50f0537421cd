package io.debezium.server.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.SubscriberGrpc;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;

import io.debezium.server.TestApp;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Needs the Pub/Sub stand-in on 127.0.0.1:8085 (stubs/pubsub/start.sh).
 */
public class PubSubChangeConsumerTest {

    @Test
    public void publishesToTopicsAndFailsOnMissingTopic() throws Exception {
        // Plaintext means no TLS. The same channel serves the topic setup and the pulls.
        ManagedChannel channel = ManagedChannelBuilder.forTarget("127.0.0.1:8085").usePlaintext().build();
        SubscriberGrpc.SubscriberBlockingStub subscriber = SubscriberGrpc.newBlockingStub(channel);
        // The suffix separates runs; both names may share the same millisecond, but their prefixes
        // differ.
        String customers = "customers" + System.currentTimeMillis();
        String orders = "orders" + System.currentTimeMillis();
        // Each subscription exists before anything is published, so it receives every message sent
        // to its topic.
        for (String topic : List.of(customers, orders)) {
            PublisherGrpc.newBlockingStub(channel).createTopic(Topic.newBuilder().setName("projects/test/topics/" + topic).build());
            subscriber.createSubscription(Subscription.newBuilder().setName("projects/test/subscriptions/" + topic)
                    .setTopic("projects/test/topics/" + topic).build());
        }
        // The project id "test" matches the "projects/test/..." names used when creating the
        // topics.
        TestApp app = TestApp.start("debezium.sink.type=pubsub", "debezium.sink.pubsub.project.id=test",
                "debezium.sink.pubsub.address=127.0.0.1:8085");
        try {
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(orders, "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"c\"}");
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}");
            // Each message is rendered as its ordering key, a space, then its data. The ordering
            // key must be the event's key, and the two customer messages must be in send order.
            assertEquals(List.of("{\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", "{\"id\":1} {\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}"),
                    pull(subscriber, customers, 2));
            assertEquals(List.of("{\"id\":7} {\"after\":{\"id\":7},\"op\":\"c\"}"), pull(subscriber, orders, 1));

            // This topic name was never created, so publishing to it must fail.
            app.event("missing" + System.currentTimeMillis(), "{\"id\":2}", "{\"op\":\"c\"}");
            // awaitLog's result is used as the logged text and must carry the server's NOT_FOUND
            // status.
            String message = app.awaitLog("Failed to send record to topic 'missing");
            assertTrue(message.contains("NOT_FOUND: Topic not found"), message);
        }
        finally {
            // Runs even after a failure, closing the app before the channel is shut down.
            app.close();
            channel.shutdownNow();
        }
    }

    /** Pulls the subscription of the topic until count messages came: ordering key and data of each. */
    private static List<String> pull(SubscriberGrpc.SubscriberBlockingStub subscriber, String topic, int count) throws InterruptedException {
        List<String> messages = new ArrayList<>();
        // Makes at most 60 pulls with 500 ms pauses, about 30 s in all, and stops once count
        // messages are in. A pull returns at most 10 messages.
        for (int i = 0; i < 60 && messages.size() < count; i++) {
            subscriber.pull(PullRequest.newBuilder().setSubscription("projects/test/subscriptions/" + topic).setMaxMessages(10).build())
                    .getReceivedMessagesList().forEach(m -> messages.add(m.getMessage().getOrderingKey() + " " + m.getMessage().getData().toStringUtf8()));
            Thread.sleep(500);
        }
        return messages;
    }
}
