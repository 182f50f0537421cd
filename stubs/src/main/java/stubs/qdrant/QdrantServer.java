/*
 * Stand-in for a Qdrant server (its gRPC API: qdrant.Qdrant, qdrant.Collections, qdrant.Points) for io.qdrant:client.
 * Answers health check, create collection, upsert, delete by ids and scroll,
 * keeping the points in memory per collection. Usage: java -cp target/debezium-server.jar stubs.qdrant.QdrantServer [port] [host]
 */
package stubs.qdrant;

import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;
import io.qdrant.client.grpc.Collections.CollectionOperationResponse;
import io.qdrant.client.grpc.Collections.CreateCollection;
import io.qdrant.client.grpc.CollectionsGrpc;
import io.qdrant.client.grpc.Points.DeletePoints;
import io.qdrant.client.grpc.Points.PointId;
import io.qdrant.client.grpc.Points.PointStruct;
import io.qdrant.client.grpc.Points.PointsOperationResponse;
import io.qdrant.client.grpc.Points.RetrievedPoint;
import io.qdrant.client.grpc.Points.ScrollPoints;
import io.qdrant.client.grpc.Points.ScrollResponse;
import io.qdrant.client.grpc.Points.UpdateResult;
import io.qdrant.client.grpc.Points.UpdateStatus;
import io.qdrant.client.grpc.Points.UpsertPoints;
import io.qdrant.client.grpc.Points.VectorsOutput;
import io.qdrant.client.grpc.Points.WithPayloadSelector;
import io.qdrant.client.grpc.Points.WithVectorsSelector;
import io.qdrant.client.grpc.PointsGrpc;
import io.qdrant.client.grpc.QdrantGrpc;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckReply;
import io.qdrant.client.grpc.QdrantOuterClass.HealthCheckRequest;

public class QdrantServer {

    private final Map<String, Map<PointId, PointStruct>> collections = new ConcurrentHashMap<>();
    private long operationId;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6334;
        String host = args.length > 1 ? args[1] : "127.0.0.1";
        QdrantServer server = new QdrantServer();
        NettyServerBuilder.forAddress(new InetSocketAddress(host, port))
                .addService(server.new HealthService()).addService(server.new CollectionsService()).addService(server.new PointsService())
                .build().start().awaitTermination();
    }

    /** Sends the handler's response, or the gRPC status it failed with. */
    private static <T> void answer(StreamObserver<T> observer, Supplier<T> handler) {
        try {
            T response = handler.get();
            observer.onNext(response);
            observer.onCompleted();
        }
        catch (StatusRuntimeException e) {
            observer.onError(e);
        }
    }

    private Map<PointId, PointStruct> collection(String name) {
        Map<PointId, PointStruct> points = collections.get(name);
        if (points == null) {
            throw Status.NOT_FOUND.withDescription("Not found: Collection `" + name + "` doesn't exist!").asRuntimeException();
        }
        return points;
    }

    /**
     * Always reports Completed, even for requests that leave wait unset, whereas a Qdrant server
     * answers Acknowledged before such a change is applied.
     */
    private synchronized PointsOperationResponse done() {
        return PointsOperationResponse.newBuilder()
                .setResult(UpdateResult.newBuilder().setOperationId(++operationId).setStatus(UpdateStatus.Completed)).build();
    }

    private static RetrievedPoint retrieved(PointStruct point, WithPayloadSelector withPayload, WithVectorsSelector withVectors) {
        RetrievedPoint.Builder retrieved = RetrievedPoint.newBuilder().setId(point.getId());
        // Only the enable flag of each selector counts here; the include and exclude field lists
        // that Qdrant honours are ignored.
        if (withPayload.getEnable()) {
            retrieved.putAllPayload(point.getPayloadMap());
        }
        if (withVectors.getEnable() && point.hasVectors()) {
            try {
                // Vectors and VectorsOutput share their wire format
                retrieved.setVectors(VectorsOutput.parseFrom(point.getVectors().toByteString()));
            }
            catch (com.google.protobuf.InvalidProtocolBufferException e) {
                throw Status.INTERNAL.withCause(e).asRuntimeException();
            }
        }
        return retrieved.build();
    }

    class HealthService extends QdrantGrpc.QdrantImplBase {
        @Override
        public void healthCheck(HealthCheckRequest request, StreamObserver<HealthCheckReply> observer) {
            // The title and version are fixed, unlike a Qdrant server, which reports its own
            // build.
            answer(observer, () -> HealthCheckReply.newBuilder().setTitle("qdrant stand-in").setVersion("1.13.0").build());
        }
    }

    class CollectionsService extends CollectionsGrpc.CollectionsImplBase {
        @Override
        public void create(CreateCollection request, StreamObserver<CollectionOperationResponse> observer) {
            answer(observer, () -> {
                // Only the name is used, and the vector size, distance and other settings of the
                // request are dropped, so later upserts are not checked against them the way
                // Qdrant checks vector dimensions.
                if (collections.putIfAbsent(request.getCollectionName(), new LinkedHashMap<>()) != null) {
                    throw Status.ALREADY_EXISTS.withDescription("Wrong input: Collection `" + request.getCollectionName() + "` already exists!")
                            .asRuntimeException();
                }
                return CollectionOperationResponse.newBuilder().setResult(true).build();
            });
        }
    }

    class PointsService extends PointsGrpc.PointsImplBase {
        @Override
        public void upsert(UpsertPoints request, StreamObserver<PointsOperationResponse> observer) {
            answer(observer, () -> {
                Map<PointId, PointStruct> points = collection(request.getCollectionName());
                synchronized (points) {
                    request.getPointsList().forEach(point -> points.put(point.getId(), point));
                }
                return done();
            });
        }

        @Override
        public void delete(DeletePoints request, StreamObserver<PointsOperationResponse> observer) {
            answer(observer, () -> {
                Map<PointId, PointStruct> points = collection(request.getCollectionName());
                if (!request.getPoints().hasPoints()) {
                    throw Status.UNIMPLEMENTED.withDescription("stand-in deletes by point ids only").asRuntimeException();
                }
                synchronized (points) {
                    request.getPoints().getPoints().getIdsList().forEach(points::remove);
                }
                return done();
            });
        }

        @Override
        public void scroll(ScrollPoints request, StreamObserver<ScrollResponse> observer) {
            answer(observer, () -> {
                Map<PointId, PointStruct> points = collection(request.getCollectionName());
                if (request.hasFilter() || request.hasOffset()) {
                    throw Status.UNIMPLEMENTED.withDescription("stand-in scrolls without filter and offset only").asRuntimeException();
                }
                ScrollResponse.Builder response = ScrollResponse.newBuilder();
                synchronized (points) {
                    // Points come in insertion order rather than by id as in Qdrant, and no next
                    // page offset is set, so a caller cannot page past the limit.
                    points.values().stream().limit(request.hasLimit() ? request.getLimit() : 10)
                            .forEach(p -> response.addResult(retrieved(p, request.getWithPayload(), request.getWithVectors())));
                }
                return response.build();
            });
        }
    }
}
