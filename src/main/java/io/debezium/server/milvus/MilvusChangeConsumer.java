/*
 * Sends each change event to a Milvus collection named by the mapped destination, one request per
 * event, and marks the event processed as soon as its request returns. connect must run first: it
 * takes a client bean qualified with @CustomConsumerBuilder when one resolves, and otherwise
 * builds a client from the debezium.sink.milvus. settings.
 */
package io.debezium.server.milvus;

import java.util.List;
import java.util.Map;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.milvus.v2.client.ConnectConfig;
import io.milvus.v2.client.MilvusClientV2;
import io.milvus.v2.service.vector.request.DeleteReq;
import io.milvus.v2.service.vector.request.UpsertReq;

/**
 * Implementation of the consumer that delivers the messages into a Milvus vector database: the {@code after} row of a
 * change event is upserted into the collection named by the destination (the collection's schema tells which field is
 * the primary key and which the vector), a delete or tombstone deletes the entity whose primary key is the key's value.
 */
@Named("milvus")
@Dependent
public class MilvusChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(MilvusChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.milvus.";

    /**
     * Optional client supplied by the user; when it resolves, no Milvus settings are read.
     */
    @Inject
    @CustomConsumerBuilder
    Instance<MilvusClientV2> customClient;

    private MilvusClientV2 client;

    void connect() {
        if (customClient != null && customClient.isResolvable()) {
            client = customClient.get();
            LOGGER.infof("Obtained custom configured MilvusClientV2 '%s'", client);
            return;
        }
        final Config config = config();
        // Only uri has a default; token and database are applied only when they are set.
        final String uri = config.getOptionalValue(PROP_PREFIX + "uri", String.class).orElse("http://localhost:19530");
        final ConnectConfig.ConnectConfigBuilder builder = ConnectConfig.builder().uri(uri);
        config.getOptionalValue(PROP_PREFIX + "token", String.class).ifPresent(builder::token);
        config.getOptionalValue(PROP_PREFIX + "database", String.class).ifPresent(builder::dbName);
        client = new MilvusClientV2(builder.build());
        LOGGER.infof("Connected to Milvus at '%s'", uri);
    }

    void close() {
        if (client != null) {
            // This also closes a client taken from customClient.
            client.close();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String collection = streamNameMapper.map(record.destination());
            try {
                // The value is parsed as a JSON object; a value that is not an object throws, and
                // the error is wrapped below.
                final JsonObject value = record.value() == null ? null : JsonParser.parseString(getString(record.value())).getAsJsonObject();
                // A tombstone has no value to parse, so the delete takes its id from the key
                // alone.
                if (value == null || isDelete(value)) {
                    client.delete(DeleteReq.builder().collectionName(collection).ids(List.of(primaryKey(record))).build());
                }
                else {
                    // The upserted row is the after object alone; before and source metadata are
                    // not sent.
                    client.upsert(UpsertReq.builder().collectionName(collection).data(List.of(value.getAsJsonObject("after"))).build());
                }
            }
            catch (RuntimeException e) {
                // Records before the failing one stay marked processed; this record and later ones
                // are not.
                throw new RuntimeException("Failed to send record to '" + collection + "'", e);
            }
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }

    private static boolean isDelete(JsonObject value) {
        final JsonElement op = value.get("op");
        // A missing op does not count as a delete, so the value is upserted.
        return op != null && "d".equals(op.getAsString());
    }

    /**
     * The value of the key's (single) field: the entity's primary key.
     */
    private Object primaryKey(ChangeEvent<Object, Object> record) {
        // Only the first key field is used and any other fields are ignored. Numbers become long
        // and other primitives text, so {"id":5} gives 5L and {"code":"x"} gives "x".
        final JsonObject key = JsonParser.parseString(getString(record.key())).getAsJsonObject();
        final Map.Entry<String, JsonElement> field = key.entrySet().iterator().next();
        final JsonPrimitive id = field.getValue().getAsJsonPrimitive();
        return id.isNumber() ? id.getAsLong() : id.getAsString();
    }
}
