package io.debezium.server.pubsub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.google.cloud.pubsublite.proto.AdminServiceGrpc;
import com.google.cloud.pubsublite.proto.CreateSubscriptionRequest;
import com.google.cloud.pubsublite.proto.CreateTopicRequest;
import com.google.cloud.pubsublite.proto.FlowControlRequest;
import com.google.cloud.pubsublite.proto.InitialSubscribeRequest;
import com.google.cloud.pubsublite.proto.SubscribeRequest;
import com.google.cloud.pubsublite.proto.SubscribeResponse;
import com.google.cloud.pubsublite.proto.SubscriberServiceGrpc;
import com.google.cloud.pubsublite.proto.Subscription;
import com.google.cloud.pubsublite.proto.Topic;

import io.debezium.server.TestApp;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.stub.StreamObserver;

/**
 * Needs the Pub/Sub Lite stand-in on 127.0.0.1:8086 (stubs/pubsub/start.sh).
 */
public class PubSubLiteChangeConsumerTest {

    /**
     * The zone at the end must match the sink's region setting, so that the sink and the test
     * address the same topics.
     */
    private static final String LOCATION = "projects/test/locations/europe-west1-b";

    @Test
    public void publishesToTopicsAndFailsOnMissingTopic() throws Exception {
        ManagedChannel channel = ManagedChannelBuilder.forTarget("127.0.0.1:8086").usePlaintext().build();
        // Both names carry the millisecond suffix; their prefixes keep them apart even when the
        // suffix is equal.
        String customers = "customers" + System.currentTimeMillis();
        String orders = "orders" + System.currentTimeMillis();
        for (String topic : List.of(customers, orders)) {
            AdminServiceGrpc.AdminServiceBlockingStub admin = AdminServiceGrpc.newBlockingStub(channel);
            // A partition count of 1 puts every message on partition 0, the only partition
            // subscribe reads.
            admin.createTopic(CreateTopicRequest.newBuilder().setParent(LOCATION).setTopicId(topic)
                    .setTopic(Topic.newBuilder().setPartitionConfig(Topic.PartitionConfig.newBuilder().setCount(1))).build());
            // The subscription id equals the topic id, which is how subscribe finds it from the
            // topic name alone.
            admin.createSubscription(CreateSubscriptionRequest.newBuilder().setParent(LOCATION).setSubscriptionId(topic)
                    .setSubscription(Subscription.newBuilder().setTopic(LOCATION + "/topics/" + topic)).build());
        }
        // The project id and region combine to the same location as LOCATION.
        TestApp app = TestApp.start("debezium.sink.type=pubsublite", "debezium.sink.pubsublite.project.id=test",
                "debezium.sink.pubsublite.region=europe-west1-b", "debezium.sink.pubsublite.address=127.0.0.1:8086");
        try {
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}");
            app.event(orders, "{\"id\":7}", "{\"after\":{\"id\":7},\"op\":\"c\"}");
            app.event(customers, "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}");
            // Each message is rendered as its key, a space, then its data; the key must be the
            // event's key.
            assertEquals(List.of("{\"id\":1} {\"after\":{\"id\":1},\"op\":\"c\"}", "{\"id\":1} {\"after\":{\"id\":1,\"name\":\"x\"},\"op\":\"u\"}"),
                    subscribe(channel, customers, 2));
            assertEquals(List.of("{\"id\":7} {\"after\":{\"id\":7},\"op\":\"c\"}"), subscribe(channel, orders, 1));

            // No topic of this name exists, so the write must fail.
            app.event("missing" + System.currentTimeMillis(), "{\"id\":2}", "{\"op\":\"c\"}");
            String message = app.awaitLog("Failed to send record to topic 'missing");
            // The logged text returned by awaitLog must include the server's NOT_FOUND status.
            assertTrue(message.contains("NOT_FOUND: Topic not found"), message);
        }
        finally {
            // Runs even after a failure: the app is closed before the channel is shut down.
            app.close();
            channel.shutdownNow();
        }
    }

    /** Reads partition 0 through the topic's subscription until count messages came: key and data of each. */
    private static List<String> subscribe(ManagedChannel channel, String topic, int count) throws InterruptedException {
        // Responses arrive on a gRPC thread and are handed to this thread through the queue.
        BlockingQueue<SubscribeResponse> responses = new LinkedBlockingQueue<>();
        StreamObserver<SubscribeRequest> stream = SubscriberServiceGrpc.newStub(channel).subscribe(new StreamObserver<>() {
            public void onNext(SubscribeResponse response) {
                responses.add(response);
            }

            // Errors and completion are ignored, so a broken stream shows up only as the 30 s poll
            // timeout and a short list.
            public void onError(Throwable t) {
            }

            public void onCompleted() {
            }
        });
        // The first request on the stream must be the initial one naming the subscription and
        // partition.
        stream.onNext(SubscribeRequest.newBuilder().setInitial(InitialSubscribeRequest.newBuilder()
                .setSubscription(LOCATION + "/subscriptions/" + topic).setPartition(0)).build());
        // Messages are delivered only within granted flow control. Here that is count messages and
        // 1 << 20 = 1,048,576 bytes, which also caps the read at count messages.
        stream.onNext(SubscribeRequest.newBuilder().setFlowControl(FlowControlRequest.newBuilder()
                .setAllowedMessages(count).setAllowedBytes(1 << 20)).build());
        List<String> messages = new ArrayList<>();
        // Each poll waits up to 30 s, and a null result ends the loop. A response may hold no
        // messages, such as the reply to the initial request, and then adds nothing.
        for (SubscribeResponse response; messages.size() < count && (response = responses.poll(30, TimeUnit.SECONDS)) != null;) {
            response.getMessages().getMessagesList()
                    .forEach(m -> messages.add(m.getMessage().getKey().toStringUtf8() + " " + m.getMessage().getData().toStringUtf8()));
        }
        // Ends the request side of the stream once reading is done.
        stream.onCompleted();
        return messages;
    }
}
