/*
 * Stand-in for Google Cloud Pub/Sub Lite (its gRPC API google.cloud.pubsublite.v1: AdminService, PublisherService,
 * SubscriberService, spoken in plaintext) for com.google.cloud:google-cloud-pubsublite. Answers the admin calls
 * CreateTopic, GetTopicPartitions and CreateSubscription, the Publish stream the publisher opens per
 * partition, and the Subscribe stream (from the partition's first offset or a given cursor, as flow control allows),
 * keeping the messages in memory per topic partition. A topic it doesn't have answers NOT_FOUND.
 * Usage: java -cp target/debezium-server.jar stubs.pubsub.PubSubLiteServer [port] [host]
 */
package stubs.pubsub;

import static stubs.pubsub.PubSubServer.answer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.cloud.pubsublite.proto.AdminServiceGrpc;
import com.google.cloud.pubsublite.proto.CreateSubscriptionRequest;
import com.google.cloud.pubsublite.proto.CreateTopicRequest;
import com.google.cloud.pubsublite.proto.Cursor;
import com.google.cloud.pubsublite.proto.GetTopicPartitionsRequest;
import com.google.cloud.pubsublite.proto.InitialPublishResponse;
import com.google.cloud.pubsublite.proto.InitialSubscribeResponse;
import com.google.cloud.pubsublite.proto.MessagePublishResponse;
import com.google.cloud.pubsublite.proto.MessageResponse;
import com.google.cloud.pubsublite.proto.PubSubMessage;
import com.google.cloud.pubsublite.proto.PublishRequest;
import com.google.cloud.pubsublite.proto.PublishResponse;
import com.google.cloud.pubsublite.proto.PublisherServiceGrpc;
import com.google.cloud.pubsublite.proto.SequencedMessage;
import com.google.cloud.pubsublite.proto.SubscribeRequest;
import com.google.cloud.pubsublite.proto.SubscribeResponse;
import com.google.cloud.pubsublite.proto.SubscriberServiceGrpc;
import com.google.cloud.pubsublite.proto.Subscription;
import com.google.cloud.pubsublite.proto.Topic;
import com.google.cloud.pubsublite.proto.TopicPartitions;
import com.google.protobuf.Timestamp;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

public class PubSubLiteServer {

    private final Map<String, Topic> topics = new ConcurrentHashMap<>();
    private final Map<String, Partition> partitions = new ConcurrentHashMap<>();
    private final Map<String, Subscription> subscriptions = new ConcurrentHashMap<>();

    /** The messages of one topic partition and the subscribe streams reading it. */
    private static class Partition {
        final List<SequencedMessage> messages = new ArrayList<>();
        final List<Reader> readers = new CopyOnWriteArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8086;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        PubSubLiteServer server = new PubSubLiteServer();
        // Only these three services are registered, so a CursorService or
        // PartitionAssignmentService call answers UNIMPLEMENTED from grpc-java, whereas Pub/Sub
        // Lite serves both. Committed cursors are therefore never kept.
        NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(server.new AdminService()).addService(server.new PublisherService()).addService(server.new SubscriberService())
                .build().start().awaitTermination();
    }

    private Topic topic(String name) {
        Topic topic = topics.get(name);
        if (topic == null) {
            throw Status.NOT_FOUND.withDescription("Topic not found: " + name).asRuntimeException();
        }
        return topic;
    }

    private Partition partition(String topic, long partition) {
        if (partition < 0 || partition >= topic(topic).getPartitionConfig().getCount()) {
            throw Status.INVALID_ARGUMENT.withDescription("No partition " + partition + " in " + topic).asRuntimeException();
        }
        return partitions.computeIfAbsent(topic + "#" + partition, k -> new Partition());
    }

    class AdminService extends AdminServiceGrpc.AdminServiceImplBase {

        @Override
        public void createTopic(CreateTopicRequest request, StreamObserver<Topic> observer) {
            answer(observer, () -> {
                Topic.Builder topic = request.getTopic().toBuilder().setName(request.getParent() + "/topics/" + request.getTopicId());
                if (topic.getPartitionConfig().getCount() < 1) {
                    topic.getPartitionConfigBuilder().setCount(1);
                }
                if (topics.putIfAbsent(topic.getName(), topic.build()) != null) {
                    throw Status.ALREADY_EXISTS.withDescription("Topic already exists: " + topic.getName()).asRuntimeException();
                }
                return topic.build();
            });
        }

        @Override
        public void getTopicPartitions(GetTopicPartitionsRequest request, StreamObserver<TopicPartitions> observer) {
            answer(observer, () -> TopicPartitions.newBuilder().setPartitionCount(topic(request.getName()).getPartitionConfig().getCount()).build());
        }

        @Override
        public void createSubscription(CreateSubscriptionRequest request, StreamObserver<Subscription> observer) {
            answer(observer, () -> {
                topic(request.getSubscription().getTopic());
                Subscription subscription = request.getSubscription().toBuilder()
                        .setName(request.getParent() + "/subscriptions/" + request.getSubscriptionId()).build();
                if (subscriptions.putIfAbsent(subscription.getName(), subscription) != null) {
                    throw Status.ALREADY_EXISTS.withDescription("Subscription already exists: " + subscription.getName()).asRuntimeException();
                }
                return subscription;
            });
        }
    }

    class PublisherService extends PublisherServiceGrpc.PublisherServiceImplBase {

        @Override
        public StreamObserver<PublishRequest> publish(StreamObserver<PublishResponse> observer) {
            return new StreamObserver<>() {
                Partition partition;

                @Override
                public void onNext(PublishRequest request) {
                    try {
                        if (request.hasInitialRequest()) {
                            partition = partition(request.getInitialRequest().getTopic(), request.getInitialRequest().getPartition());
                            observer.onNext(PublishResponse.newBuilder().setInitialResponse(InitialPublishResponse.getDefaultInstance()).build());
                            return;
                        }
                        if (partition == null) {
                            throw Status.FAILED_PRECONDITION.withDescription("First request must be an initial request").asRuntimeException();
                        }
                        long now = System.currentTimeMillis();
                        long first;
                        synchronized (partition) {
                            first = partition.messages.size();
                            for (PubSubMessage message : request.getMessagePublishRequest().getMessagesList()) {
                                partition.messages.add(SequencedMessage.newBuilder().setMessage(message).setSizeBytes(message.getSerializedSize())
                                        .setCursor(Cursor.newBuilder().setOffset(partition.messages.size()))
                                        .setPublishTime(Timestamp.newBuilder().setSeconds(now / 1000).setNanos((int) (now % 1000) * 1_000_000)).build());
                            }
                        }
                        observer.onNext(PublishResponse.newBuilder().setMessageResponse(MessagePublishResponse.newBuilder()
                                .addCursorRanges(MessagePublishResponse.CursorRange.newBuilder().setStartCursor(Cursor.newBuilder().setOffset(first))
                                        .setStartIndex(0).setEndIndex(request.getMessagePublishRequest().getMessagesCount())))
                                .build());
                        partition.readers.forEach(Reader::send);
                    }
                    catch (StatusRuntimeException e) {
                        observer.onError(e);
                    }
                }

                @Override
                public void onError(Throwable t) {
                }

                @Override
                public void onCompleted() {
                    observer.onCompleted();
                }
            };
        }
    }

    /** A subscribe stream: sends the partition's messages from its offset as far as the flow control tokens allow. */
    private class Reader implements StreamObserver<SubscribeRequest> {
        final StreamObserver<SubscribeResponse> observer;
        Partition partition;
        long next;
        long tokens;

        Reader(StreamObserver<SubscribeResponse> observer) {
            this.observer = observer;
        }

        @Override
        public void onNext(SubscribeRequest request) {
            try {
                if (request.hasInitial()) {
                    Subscription subscription = subscriptions.get(request.getInitial().getSubscription());
                    if (subscription == null) {
                        throw Status.NOT_FOUND.withDescription("Subscription not found: " + request.getInitial().getSubscription()).asRuntimeException();
                    }
                    partition = partition(subscription.getTopic(), request.getInitial().getPartition());
                    // Only a cursor in the initial location is honoured. A named target such as
                    // the head or the committed cursor reads as offset 0 here, unlike Pub/Sub
                    // Lite, which resolves it to the matching offset.
                    next = request.getInitial().getInitialLocation().getCursor().getOffset();
                    synchronized (this) {
                        observer.onNext(SubscribeResponse.newBuilder()
                                .setInitial(InitialSubscribeResponse.newBuilder().setCursor(Cursor.newBuilder().setOffset(next))).build());
                    }
                    partition.readers.add(this);
                }
                else if (partition == null) {
                    throw Status.FAILED_PRECONDITION.withDescription("First request must be an initial request").asRuntimeException();
                }
                else if (request.hasFlowControl()) {
                    synchronized (this) {
                        // Only the allowed message count is added, and the allowed bytes in the
                        // same request are ignored, whereas Pub/Sub Lite limits delivery by both.
                        tokens += request.getFlowControl().getAllowedMessages();
                    }
                    send();
                }
            }
            catch (StatusRuntimeException e) {
                observer.onError(e);
            }
        }

        synchronized void send() {
            MessageResponse.Builder response = MessageResponse.newBuilder();
            synchronized (partition) {
                for (; tokens > 0 && next < partition.messages.size(); tokens--) {
                    response.addMessages(partition.messages.get((int) next++));
                }
            }
            if (response.getMessagesCount() > 0) {
                observer.onNext(SubscribeResponse.newBuilder().setMessages(response).build());
            }
        }

        @Override
        public void onError(Throwable t) {
            if (partition != null) {
                partition.readers.remove(this);
            }
        }

        @Override
        public void onCompleted() {
            onError(null);
            observer.onCompleted();
        }
    }

    class SubscriberService extends SubscriberServiceGrpc.SubscriberServiceImplBase {

        @Override
        public StreamObserver<SubscribeRequest> subscribe(StreamObserver<SubscribeResponse> observer) {
            return new Reader(observer);
        }
    }
}
