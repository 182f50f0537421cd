/*
 * Stand-in for Google Cloud Pub/Sub (its gRPC API google.pubsub.v1.Publisher and Subscriber, spoken in plaintext as
 * the emulator does) for com.google.cloud:google-cloud-pubsub. Answers CreateTopic, Publish,
 * CreateSubscription and Pull, keeping the messages in memory per topic; a subscription serves, once each, the
 * messages published to its topic after it was created. A topic it doesn't have answers NOT_FOUND.
 * Usage: java -cp target/debezium-server.jar stubs.pubsub.PubSubServer [port] [host]
 */
package stubs.pubsub;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import com.google.protobuf.Timestamp;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.PullRequest;
import com.google.pubsub.v1.PullResponse;
import com.google.pubsub.v1.ReceivedMessage;
import com.google.pubsub.v1.SubscriberGrpc;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.Topic;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

public class PubSubServer {

    private final Map<String, List<PubsubMessage>> topics = new ConcurrentHashMap<>();
    private final Map<String, Cursor> subscriptions = new ConcurrentHashMap<>();
    private final AtomicLong messageIds = new AtomicLong();

    /** Where a subscription is in its topic's messages. */
    private static class Cursor {
        final List<PubsubMessage> messages;
        int next;

        Cursor(List<PubsubMessage> messages) {
            this.messages = messages;
            this.next = messages.size();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        PubSubServer server = new PubSubServer();
        NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(server.new PublisherService()).addService(server.new SubscriberService())
                .build().start().awaitTermination();
    }

    /** Sends the handler's response, or the gRPC status it failed with. */
    static <T> void answer(StreamObserver<T> observer, Supplier<T> handler) {
        try {
            T response = handler.get();
            observer.onNext(response);
            observer.onCompleted();
        }
        catch (StatusRuntimeException e) {
            observer.onError(e);
        }
    }

    private List<PubsubMessage> topic(String name) {
        List<PubsubMessage> messages = topics.get(name);
        if (messages == null) {
            throw Status.NOT_FOUND.withDescription("Topic not found: " + name).asRuntimeException();
        }
        return messages;
    }

    class PublisherService extends PublisherGrpc.PublisherImplBase {

        @Override
        public void createTopic(Topic request, StreamObserver<Topic> observer) {
            answer(observer, () -> {
                if (topics.putIfAbsent(request.getName(), new ArrayList<>()) != null) {
                    throw Status.ALREADY_EXISTS.withDescription("Topic already exists: " + request.getName()).asRuntimeException();
                }
                return request;
            });
        }

        @Override
        public void publish(PublishRequest request, StreamObserver<PublishResponse> observer) {
            answer(observer, () -> {
                List<PubsubMessage> messages = topic(request.getTopic());
                PublishResponse.Builder response = PublishResponse.newBuilder();
                long now = System.currentTimeMillis();
                synchronized (messages) {
                    for (PubsubMessage message : request.getMessagesList()) {
                        String id = String.valueOf(messageIds.incrementAndGet());
                        messages.add(message.toBuilder().setMessageId(id)
                                .setPublishTime(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1_000_000)).build());
                        response.addMessageIds(id);
                    }
                }
                return response.build();
            });
        }
    }

    /**
     * Calls not overridden here, StreamingPull, Acknowledge and ModifyAckDeadline among them,
     * answer UNIMPLEMENTED from grpc-java's generated base class, whereas Pub/Sub serves them.
     */
    class SubscriberService extends SubscriberGrpc.SubscriberImplBase {

        @Override
        public void createSubscription(Subscription request, StreamObserver<Subscription> observer) {
            answer(observer, () -> {
                List<PubsubMessage> messages = topic(request.getTopic());
                synchronized (messages) {
                    if (subscriptions.putIfAbsent(request.getName(), new Cursor(messages)) != null) {
                        throw Status.ALREADY_EXISTS.withDescription("Subscription already exists: " + request.getName()).asRuntimeException();
                    }
                }
                return request;
            });
        }

        @Override
        public void pull(PullRequest request, StreamObserver<PullResponse> observer) {
            answer(observer, () -> {
                Cursor cursor = subscriptions.get(request.getSubscription());
                if (cursor == null) {
                    throw Status.NOT_FOUND.withDescription("Subscription not found: " + request.getSubscription()).asRuntimeException();
                }
                PullResponse.Builder response = PullResponse.newBuilder();
                synchronized (cursor.messages) {
                    for (int n = 0; n < request.getMaxMessages() && cursor.next < cursor.messages.size(); n++) {
                        // Advancing the cursor delivers each message once, with no ack deadline,
                        // unlike Pub/Sub, which delivers a message again if it is not acknowledged
                        // in time.
                        PubsubMessage message = cursor.messages.get(cursor.next++);
                        response.addReceivedMessages(ReceivedMessage.newBuilder().setAckId(message.getMessageId()).setMessage(message));
                    }
                }
                return response.build();
            });
        }
    }
}
