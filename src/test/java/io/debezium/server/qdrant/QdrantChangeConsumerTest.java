/*
 * Runs the qdrant sink against a Qdrant gRPC endpoint and checks the resulting points through the
 * client. The test creates a two-dimensional cosine collection and sends creates, an update, a
 * delete and a null-value record, including a fractional id. It then scrolls the collection until
 * it holds two points, the second with a UUID id. Last, it sends an event for a collection that
 * was never created and waits for the server's not-found message in the log.
 */
package io.debezium.server.qdrant;

import static io.qdrant.client.PointIdFactory.id;
import static io.qdrant.client.ValueFactory.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.WithPayloadSelectorFactory;
import io.qdrant.client.WithVectorsSelectorFactory;
import io.qdrant.client.grpc.Collections.Distance;
import io.qdrant.client.grpc.Collections.VectorParams;
import io.qdrant.client.grpc.Points.RetrievedPoint;
import io.qdrant.client.grpc.Points.ScrollPoints;

/**
 * Runs the program with the qdrant sink against the Qdrant stand-in (stubs/qdrant/start.sh) and reads back with the client.
 */
public class QdrantChangeConsumerTest {

    @Test
    public void shouldUpsertAndDeletePoints() throws Exception {
        final String collection = "items_" + System.currentTimeMillis();
        // Port 6334 with false for TLS; the sink is configured with the same host and port.
        final QdrantClient client = new QdrantClient(QdrantGrpcClient.newBuilder("localhost", 6334, false).build());
        // The size of 2 matches the two-number embeddings. get() waits until the collection exists
        // before any event is sent.
        client.createCollectionAsync(collection, VectorParams.newBuilder().setSize(2).setDistance(Distance.Cosine).build()).get();

        final TestApp app = TestApp.start("debezium.sink.type=qdrant", "debezium.sink.qdrant.host=localhost", "debezium.sink.qdrant.port=6334");
        try {
            app.event(collection, "{\"id\":1}", "{\"before\":null,\"after\":{\"id\":1,\"name\":\"one\",\"embedding\":[0.1,0.2]},\"op\":\"c\"}");
            app.event(collection, "{\"id\":2}", "{\"before\":null,\"after\":{\"id\":2,\"name\":\"two\",\"embedding\":[0.3,0.4]},\"op\":\"c\"}");
            app.event(collection, "{\"id\":1}", "{\"before\":null,\"after\":{\"id\":1,\"name\":\"uno\",\"embedding\":[0.5,0.6]},\"op\":\"u\"}");
            // Id 1.9 is not a whole number; the assertions expect this point to get a UUID id
            // rather than a numeric one.
            app.event(collection, "{\"id\":1.9}", "{\"before\":null,\"after\":{\"id\":1.9,\"name\":\"fraction\",\"embedding\":[0.7,0.8]},\"op\":\"c\"}");
            app.event(collection, "{\"id\":2}", "{\"before\":{\"id\":2,\"name\":\"two\",\"embedding\":[0.3,0.4]},\"after\":null,\"op\":\"d\"}");
            // A null value for key 2 after its delete; the expected count of two shows it must not
            // bring the point back.
            app.event(collection, "{\"id\":2}", null);

            // A limit of 10 covers every point these events can leave. Payloads and vectors are
            // both requested, so they can be compared below.
            final ScrollPoints scroll = ScrollPoints.newBuilder().setCollectionName(collection).setLimit(10)
                    .setWithPayload(WithPayloadSelectorFactory.enable(true)).setWithVectors(WithVectorsSelectorFactory.enable(true)).build();
            List<RetrievedPoint> points = List.of();
            // Polls every 200 ms for up to 30 s and stops once two points exist, the second having
            // a UUID id. The check expects numeric id 1 first and the UUID point second.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                points = client.scrollAsync(scroll).get().getResultList();
                if (points.size() == 2 && points.get(1).getId().hasUuid()) {
                    break;
                }
            }
            assertEquals(2, points.size());
            assertEquals(id(1), points.get(0).getId());
            // The payload holds id and name but no embedding, so the embedding is expected only as
            // the vector.
            assertEquals(Map.of("id", value(1), "name", value("uno")), points.get(0).getPayloadMap());
            // The update replaced the vector, so [0.5,0.6] must come back as floats.
            assertEquals(List.of(0.5f, 0.6f), points.get(0).getVectors().getVector().getDataList());
            assertTrue(points.get(1).getId().hasUuid());

            // No collection has this name, so the upsert must fail.
            app.event("missing_" + collection, "{\"id\":3}", "{\"before\":null,\"after\":{\"id\":3,\"name\":\"three\",\"embedding\":[0.7,0.8]},\"op\":\"c\"}");
            app.awaitLog("Not found: Collection `missing_" + collection + "` doesn't exist!");
        }
        finally {
            // Runs even after a failure, closing the app before the client.
            app.close();
            client.close();
        }
    }
}
