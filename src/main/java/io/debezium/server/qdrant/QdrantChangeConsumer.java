/*
 * Writes change events as points of Qdrant collections named by the mapped destination, one
 * request per event, and waits for each request before marking its event processed. connect must
 * run first. It reads the optional vector field name, then takes a client bean qualified with
 * @CustomConsumerBuilder when one resolves, and otherwise builds a gRPC client from the
 * debezium.sink.qdrant. settings. The event's key gives the point id through pointId. A delete or
 * tombstone removes that point; other events upsert the after row, which point builds into a
 * point.
 */
package io.debezium.server.qdrant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Inject;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder;
import io.qdrant.client.PointIdFactory;
import io.qdrant.client.QdrantClient;
import io.qdrant.client.QdrantGrpcClient;
import io.qdrant.client.ValueFactory;
import io.qdrant.client.VectorsFactory;
import io.qdrant.client.grpc.JsonWithInt.Value;
import io.qdrant.client.grpc.Points.PointId;
import io.qdrant.client.grpc.Points.PointStruct;

/**
 * Implementation of the consumer that delivers the messages into a Qdrant vector database: the {@code after} row of a
 * change event becomes a point of the collection named by the destination (id from the key, the vector field as vector,
 * the other fields as payload), a delete or tombstone deletes the point of the key.
 */
@Named("qdrant")
@Dependent
public class QdrantChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(QdrantChangeConsumer.class);

    private static final String PROP_PREFIX = "debezium.sink.qdrant.";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Inject
    @CustomConsumerBuilder
    Instance<QdrantClient> customClient;

    private QdrantClient client;
    /**
     * Null means point picks the first numeric array in each row.
     */
    private String vectorField;

    void connect() {
        final Config config = config();
        // Read before the custom-client branch so the setting applies to either client.
        vectorField = config.getOptionalValue(PROP_PREFIX + "vector.field", String.class).orElse(null);
        if (customClient != null && customClient.isResolvable()) {
            client = customClient.get();
            LOGGER.infof("Obtained custom configured QdrantClient '%s'", client);
            return;
        }
        final String host = config.getOptionalValue(PROP_PREFIX + "host", String.class).orElse("localhost");
        final int port = config.getOptionalValue(PROP_PREFIX + "port", Integer.class).orElse(6334);
        // The false argument turns transport encryption off; host and port default to
        // localhost:6334.
        final QdrantGrpcClient.Builder builder = QdrantGrpcClient.newBuilder(host, port, false);
        config.getOptionalValue(PROP_PREFIX + "api.key", String.class).ifPresent(builder::withApiKey);
        client = new QdrantClient(builder.build());
        LOGGER.infof("Connected to Qdrant at '%s:%d'", host, port);
    }

    void close() {
        if (client != null) {
            client.close();
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        for (ChangeEvent<Object, Object> record : records) {
            final String collection = streamNameMapper.map(record.destination());
            try {
                // The id comes from the key for both branches, so a tombstone still deletes the
                // right point.
                final PointId id = pointId(MAPPER.readTree(getString(record.key())));
                final JsonNode value = record.value() == null ? null : MAPPER.readTree(getString(record.value()));
                if (value == null || "d".equals(value.path("op").asText())) {
                    // get waits for the server's reply, so a failed request surfaces here for this
                    // record.
                    client.deleteAsync(collection, List.of(id)).get();
                }
                else {
                    client.upsertAsync(collection, List.of(point(id, value.get("after")))).get();
                }
            }
            catch (InterruptedException e) {
                // Passed on unchanged so the engine sees the interruption rather than a send
                // failure.
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to send record to '" + collection + "'", e);
            }
            // Records are marked one by one, so a later failure leaves earlier records marked.
            committer.markProcessed(record);
        }
        committer.markBatchFinished();
    }

    /**
     * A key of one numeric field gives a numeric id, one of a UUID string that UUID, any other key a UUID made from its text.
     */
    private static PointId pointId(JsonNode key) {
        // A one-field key is unwrapped, so {"id":42} gives numeric id 42. A negative number is not
        // accepted here: {"id":-1} falls through to a UUID made from the text {"id":-1}.
        final JsonNode id = key.size() == 1 ? key.elements().next() : key;
        if (id.isIntegralNumber() && id.canConvertToLong() && id.asLong() >= 0) {
            return PointIdFactory.id(id.asLong());
        }
        try {
            return PointIdFactory.id(UUID.fromString(id.asText()));
        }
        catch (IllegalArgumentException e) {
            // Name-based UUIDs are deterministic, so the same key text maps to the same point,
            // which lets updates and deletes reach it.
            return PointIdFactory.id(UUID.nameUUIDFromBytes(key.toString().getBytes()));
        }
    }

    /**
     * The row as a point: the vector field (the configured one, else the first array of numbers) as vector, the rest as payload.
     */
    private PointStruct point(PointId id, JsonNode row) {
        String vectorName = vectorField;
        // Without a configured name, the vector is the first field in row order that holds a
        // non-empty array of numbers; if there is none, the point gets no vector.
        if (vectorName == null) {
            for (Map.Entry<String, JsonNode> field : row.properties()) {
                if (isVector(field.getValue())) {
                    vectorName = field.getKey();
                    break;
                }
            }
        }
        final PointStruct.Builder point = PointStruct.newBuilder().setId(id);
        for (Map.Entry<String, JsonNode> field : row.properties()) {
            if (field.getKey().equals(vectorName)) {
                final List<Float> floats = new ArrayList<>();
                // Each number is narrowed to float, since the vector takes floats.
                field.getValue().forEach(n -> floats.add(n.floatValue()));
                point.setVectors(VectorsFactory.vectors(floats));
            }
            else {
                // Every other field, including nested ones, goes to the payload through value.
                point.putPayload(field.getKey(), value(field.getValue()));
            }
        }
        return point.build();
    }

    private static boolean isVector(JsonNode node) {
        // Empty arrays are rejected, so they stay in the payload.
        if (!node.isArray() || node.isEmpty()) {
            return false;
        }
        for (JsonNode element : node) {
            if (!element.isNumber()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Converts recursively: integers to long, other numbers to double, arrays to lists, objects to
     * maps of converted values, and remaining scalars to text.
     */
    private static Value value(JsonNode node) {
        if (node.isNull()) {
            return ValueFactory.nullValue();
        }
        if (node.isBoolean()) {
            return ValueFactory.value(node.booleanValue());
        }
        if (node.isIntegralNumber()) {
            return ValueFactory.value(node.longValue());
        }
        if (node.isNumber()) {
            return ValueFactory.value(node.doubleValue());
        }
        if (node.isArray()) {
            final List<Value> values = new ArrayList<>();
            node.forEach(n -> values.add(value(n)));
            return ValueFactory.list(values);
        }
        if (node.isObject()) {
            final Map<String, Value> values = new LinkedHashMap<>();
            node.properties().forEach(e -> values.put(e.getKey(), value(e.getValue())));
            return ValueFactory.value(values);
        }
        return ValueFactory.value(node.asText());
    }
}
