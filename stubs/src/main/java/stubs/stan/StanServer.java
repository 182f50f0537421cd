/*
 * Stands in for a NATS Streaming (STAN) server, which is served nowhere here. It speaks the STAN protocol over a
 * NATS server with jnats and the protobuf classes of io.nats:java-nats-streaming: connect, publish with acks,
 * subscribe (with the start positions), unsubscribe and close. It keeps in memory every message it acknowledged,
 * per subject with a sequence, and delivers them to subscribers. No durable or queue subscriptions, no redelivery.
 *
 * Usage: java -cp "target/classes:target/lib/*" stubs.stan.StanServer [natsUrl] [clusterId]
 * (defaults nats://127.0.0.1:4222 and test-cluster)
 */
package stubs.stan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.nats.client.Connection;
import io.nats.client.Dispatcher;
import io.nats.client.Message;
import io.nats.client.Nats;
import io.nats.client.NUID;
import io.nats.streaming.protobuf.CloseRequest;
import io.nats.streaming.protobuf.CloseResponse;
import io.nats.streaming.protobuf.ConnectRequest;
import io.nats.streaming.protobuf.ConnectResponse;
import io.nats.streaming.protobuf.MsgProto;
import io.nats.streaming.protobuf.PubAck;
import io.nats.streaming.protobuf.PubMsg;
import io.nats.streaming.protobuf.SubscriptionRequest;
import io.nats.streaming.protobuf.SubscriptionResponse;
import io.nats.streaming.protobuf.UnsubscribeRequest;

public class StanServer {

    private record Sub(String clientId, String subject, String inbox) {
    }

    private final Connection nc;
    private final String prefix = "_STAN." + NUID.nextGlobal();
    private final Map<String, List<MsgProto>> messages = new HashMap<>();
    private final List<Sub> subs = new ArrayList<>();

    StanServer(Connection nc) {
        this.nc = nc;
    }

    public static void main(String[] args) throws Exception {
        String url = args.length > 0 ? args[0] : "nats://127.0.0.1:4222";
        String clusterId = args.length > 1 ? args[1] : "test-cluster";
        Connection nc = Nats.connect(url);
        StanServer server = new StanServer(nc);
        // one dispatcher thread handles every request in order, so the state needs no locks
        Dispatcher d = nc.createDispatcher(server::handle);
        d.subscribe("_STAN.discover." + clusterId);
        d.subscribe(server.prefix + ".>");
        nc.flush(java.time.Duration.ofSeconds(5));
        System.out.println("STAN stand-in ready: cluster '" + clusterId + "' on " + url);
        Thread.currentThread().join();
    }

    void handle(Message msg) {
        try {
            String subject = msg.getSubject();
            if (subject.startsWith("_STAN.discover.")) {
                ConnectRequest req = ConnectRequest.parseFrom(msg.getData());
                System.out.println("client connected: " + req.getClientID());
                reply(msg, ConnectResponse.newBuilder().setPubPrefix(prefix + ".pub").setSubRequests(prefix + ".sub")
                        .setUnsubRequests(prefix + ".unsub").setSubCloseRequests(prefix + ".subclose")
                        .setCloseRequests(prefix + ".close").build().toByteArray());
            }
            else if (subject.startsWith(prefix + ".pub.")) {
                publish(msg, PubMsg.parseFrom(msg.getData()));
            }
            else if (subject.equals(prefix + ".sub")) {
                subscribe(msg, SubscriptionRequest.parseFrom(msg.getData()));
            }
            else if (subject.equals(prefix + ".unsub") || subject.equals(prefix + ".subclose")) {
                UnsubscribeRequest req = UnsubscribeRequest.parseFrom(msg.getData());
                subs.removeIf(s -> s.inbox().equals(req.getInbox()));
                reply(msg, SubscriptionResponse.newBuilder().build().toByteArray());
            }
            else if (subject.equals(prefix + ".close")) {
                CloseRequest req = CloseRequest.parseFrom(msg.getData());
                subs.removeIf(s -> s.clientId().equals(req.getClientID()));
                System.out.println("client closed: " + req.getClientID());
                reply(msg, CloseResponse.newBuilder().build().toByteArray());
            }
            // acks of delivered messages (prefix.ack.*) are accepted as they come: nothing is redelivered
        }
        catch (Exception e) {
            // A request that fails to parse gets no reply, so its client waits until its own
            // timeout, whereas a STAN server replies with the error field set.
            e.printStackTrace();
        }
    }

    private void publish(Message msg, PubMsg pub) {
        List<MsgProto> kept = messages.computeIfAbsent(pub.getSubject(), s -> new ArrayList<>());
        MsgProto stored = MsgProto.newBuilder().setSequence(kept.size() + 1).setSubject(pub.getSubject())
                .setData(pub.getData()).setTimestamp(System.currentTimeMillis() * 1_000_000L).build();
        kept.add(stored);
        reply(msg, PubAck.newBuilder().setGuid(pub.getGuid()).build().toByteArray());
        for (Sub sub : subs) {
            if (sub.subject().equals(pub.getSubject())) {
                nc.publish(sub.inbox(), stored.toByteArray());
            }
        }
    }

    private void subscribe(Message msg, SubscriptionRequest req) {
        List<MsgProto> kept = messages.getOrDefault(req.getSubject(), List.of());
        Sub sub = new Sub(req.getClientID(), req.getSubject(), req.getInbox());
        subs.add(sub);
        // Max in flight and ack wait in the request are ignored, so delivery never pauses for
        // unacknowledged messages as it would on a STAN server.
        reply(msg, SubscriptionResponse.newBuilder().setAckInbox(prefix + ".ack." + NUID.nextGlobal()).build().toByteArray());
        long now = System.currentTimeMillis() * 1_000_000L;
        for (MsgProto m : kept) {
            boolean deliver = switch (req.getStartPosition()) {
                case First -> true;
                case SequenceStart -> m.getSequence() >= req.getStartSequence();
                case LastReceived -> m.getSequence() == kept.size();
                case TimeDeltaStart -> m.getTimestamp() >= now - req.getStartTimeDelta();
                default -> false; // NewOnly
            };
            if (deliver) {
                nc.publish(sub.inbox(), m.toByteArray());
            }
        }
    }

    private void reply(Message msg, byte[] data) {
        nc.publish(msg.getReplyTo(), data);
    }
}
