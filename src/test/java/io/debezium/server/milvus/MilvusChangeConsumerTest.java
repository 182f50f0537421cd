/*
 * Runs the program with the milvus sink and checks that a collection ends up with the right entity
 * after a sequence of changes. The test first creates the collection through the Milvus client. It
 * then sends create, update, delete and null-value events through the app and polls the collection
 * until it holds the expected single entity. Last, it sends an event for a collection that was
 * never created and waits for the sink to log that it was not found. The app and the client are
 * closed in that order whatever the outcome.
 */
package io.debezium.server.milvus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.common.DataType;
import io.milvus.v2.service.collection.request.AddFieldReq;
import io.milvus.v2.service.collection.request.CreateCollectionReq;
import io.milvus.v2.service.vector.request.QueryReq;

/**
 * Runs the program with the milvus sink against the Milvus stand-in (stubs/milvus/start.sh) and reads back with the client.
 */
public class MilvusChangeConsumerTest {

    /**
     * The test's own client and the sink's configuration both use this URI, so they reach the same
     * server.
     */
    private static final String URI = "http://localhost:19530";

    @Test
    public void shouldUpsertAndDeleteEntities() throws Exception {
        // The millisecond suffix gives each run a fresh collection, so entities left from an
        // earlier run cannot change the count checked below.
        final String collection = "items_" + System.currentTimeMillis();
        final MilvusClientV2 client = new MilvusClientV2(ConnectConfig.builder().uri(URI).build());
        final CreateCollectionReq.CollectionSchema schema = client.createSchema();
        // The three fields match the keys of every "after" map sent below: id is the Int64 primary
        // key, name is text of at most 64 characters, and embedding holds two floats.
        schema.addField(AddFieldReq.builder().fieldName("id").dataType(DataType.Int64).isPrimaryKey(true).build());
        schema.addField(AddFieldReq.builder().fieldName("name").dataType(DataType.VarChar).maxLength(64).build());
        schema.addField(AddFieldReq.builder().fieldName("embedding").dataType(DataType.FloatVector).dimension(2).build());
        // The collection must exist before the events arrive, because an event for an unknown
        // collection only produces an error log (see the end of the test).
        client.createCollection(CreateCollectionReq.builder().collectionName(collection).collectionSchema(schema).build());

        final TestApp app = TestApp.start("debezium.sink.type=milvus", "debezium.sink.milvus.uri=" + URI);
        try {
            // Net effect expected: id 1 is created, then updated to "uno" with vector [0.5,0.6];
            // id 2 is created and then deleted.
            app.event(collection, "{\"id\":1}", "{\"before\":null,\"after\":{\"id\":1,\"name\":\"one\",\"embedding\":[0.1,0.2]},\"op\":\"c\"}");
            app.event(collection, "{\"id\":2}", "{\"before\":null,\"after\":{\"id\":2,\"name\":\"two\",\"embedding\":[0.3,0.4]},\"op\":\"c\"}");
            app.event(collection, "{\"id\":1}", "{\"before\":null,\"after\":{\"id\":1,\"name\":\"uno\",\"embedding\":[0.5,0.6]},\"op\":\"u\"}");
            app.event(collection, "{\"id\":2}", "{\"before\":{\"id\":2,\"name\":\"two\",\"embedding\":[0.3,0.4]},\"after\":null,\"op\":\"d\"}");
            // This record has a null value for key 2; the final assertion shows that it must not
            // bring the entity back.
            app.event(collection, "{\"id\":2}", null);

            List<Map<String, Object>> entities = List.of();
            // Polls every 200 ms for up to 30 s, because written entities may not be visible at
            // once. The loop stops early once exactly one entity named "uno" is seen. On timeout,
            // the last result is still asserted, so the failure shows what was read.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(200)) {
                // An empty filter with a limit of 10 returns every entity, since these events can
                // leave at most two.
                entities = client.query(QueryReq.builder().collectionName(collection).filter("").limit(10).build())
                        .getQueryResults().stream().map(r -> r.getEntity()).toList();
                if (entities.size() == 1 && "uno".equals(entities.get(0).get("name"))) {
                    break;
                }
            }
            // The id must come back as a Long (Int64) and the vector as Floats for Map equality to
            // hold, even though the JSON carried doubles such as 0.5.
            assertEquals(List.of(Map.of("id", 1L, "name", "uno", "embedding", List.of(0.5f, 0.6f))), entities);

            // A collection name with this prefix was never created, so the write should fail.
            app.event("missing_" + collection, "{\"id\":3}", "{\"before\":null,\"after\":{\"id\":3,\"name\":\"three\",\"embedding\":[0.7,0.8]},\"op\":\"c\"}");
            app.awaitLog("collection not found[database=default][collection=missing_" + collection + "]");
        }
        finally {
            // Runs even when an assertion fails, so neither the app nor the client is left open.
            app.close();
            client.close();
        }
    }
}
