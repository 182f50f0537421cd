/*
 * Keeps one JDBC connection with auto-commit off and replays change events as SQL on it. connect
 * opens the connection from the debezium.sink.jdbc. settings and must run before the first batch;
 * close releases it. Each batch runs all of its statements on the connection and commits once, or
 * rolls all of them back on the first failure. Records are therefore marked processed only after
 * their rows are committed.
 */
package io.debezium.server.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.enterprise.context.Dependent;
import jakarta.inject.Named;

import org.eclipse.microprofile.config.Config;
import org.jboss.logging.Logger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.debezium.engine.ChangeEvent;
import io.debezium.engine.DebeziumEngine;
import io.debezium.server.BaseChangeConsumer;

/**
 * Applies every change event to the table named by the last dot-separated segment of its destination,
 * keyed by the fields of the event key: create, read and update upsert the {@code after} row, delete
 * deletes the row, a tombstone is skipped. Each batch is one transaction.
 */
@Named("jdbc")
@Dependent
public class JdbcChangeConsumer extends BaseChangeConsumer implements DebeziumEngine.ChangeConsumer<ChangeEvent<Object, Object>> {

    private static final Logger LOGGER = Logger.getLogger(JdbcChangeConsumer.class);
    private static final String PROP_PREFIX = "debezium.sink.jdbc.";

    private final ObjectMapper mapper = new ObjectMapper();
    private Connection connection;

    void connect() {
        final Config config = config();
        final String url = config.getValue(PROP_PREFIX + "url", String.class);
        try {
            connection = DriverManager.getConnection(url, config.getOptionalValue(PROP_PREFIX + "user", String.class).orElse(null),
                    config.getOptionalValue(PROP_PREFIX + "password", String.class).orElse(null));
            // Without auto-commit, the statements of a batch stay pending until the commit in
            // handleBatch.
            connection.setAutoCommit(false);
        }
        catch (SQLException e) {
            throw new RuntimeException("Failed to connect to '" + url + "': " + e.getMessage(), e);
        }
        LOGGER.infof("Connected to '%s'", url);
    }

    void close() {
        if (connection != null) {
            try {
                connection.close();
            }
            catch (SQLException e) {
                LOGGER.warn("Exception while closing the JDBC connection", e);
            }
            connection = null;
        }
    }

    @Override
    public void handleBatch(List<ChangeEvent<Object, Object>> records, DebeziumEngine.RecordCommitter<ChangeEvent<Object, Object>> committer)
            throws InterruptedException {
        // Declared outside the loop so the failure message names the destination of the record
        // that failed.
        String destination = null;
        try {
            for (ChangeEvent<Object, Object> record : records) {
                destination = streamNameMapper.map(record.destination());
                // Tombstones run no statement but are still marked processed after the commit.
                if (record.value() != null) {
                    // The table is the text after the last dot, so server.inventory.customers
                    // gives customers; with no dot, lastIndexOf returns -1 and the whole name is
                    // used.
                    apply(destination.substring(destination.lastIndexOf('.') + 1), mapper.readTree(getString(record.key())),
                            mapper.readTree(getString(record.value())));
                }
            }
            connection.commit();
            for (ChangeEvent<Object, Object> record : records) {
                committer.markProcessed(record);
            }
        }
        catch (InterruptedException e) {
            throw e;
        }
        catch (Exception e) {
            // Undoes every statement of the batch; a failing rollback is attached as suppressed so
            // it does not hide the first error.
            try {
                connection.rollback();
            }
            catch (SQLException r) {
                e.addSuppressed(r);
            }
            throw new RuntimeException("Failed to send record to '" + destination + "': " + e.getMessage(), e);
        }
        // Reached only when the batch has committed.
        committer.markBatchFinished();
    }

    private void apply(String table, JsonNode key, JsonNode envelope) throws SQLException {
        final List<Object> keyValues = new ArrayList<>();
        final List<String> conditions = new ArrayList<>();
        // Each key field becomes a condition in key order; for example, key {"id":7} gives " WHERE
        // id = ?" with parameters [7].
        for (Map.Entry<String, JsonNode> field : key.properties()) {
            conditions.add(field.getKey() + " = ?");
            keyValues.add(value(field.getValue()));
        }
        final String where = " WHERE " + String.join(" AND ", conditions);
        if ("d".equals(envelope.path("op").asText())) {
            execute("DELETE FROM " + table + where, keyValues);
            return;
        }
        final List<String> columns = new ArrayList<>();
        final List<Object> values = new ArrayList<>();
        for (Map.Entry<String, JsonNode> field : envelope.get("after").properties()) {
            columns.add(field.getKey());
            values.add(value(field.getValue()));
        }
        // Parameters must follow the placeholders: the SET values first, then the key values.
        final List<Object> updateValues = new ArrayList<>(values);
        updateValues.addAll(keyValues);
        // An update that touches no row means the row is new, so it is inserted. For example,
        // after {"id":7,"name":"a"} first runs UPDATE customers SET id = ?, name = ? WHERE id = ?
        // with [7, "a", 7].
        if (execute("UPDATE " + table + " SET " + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", ")) + where,
                updateValues) == 0) {
            execute("INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES ("
                    + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")", values);
        }
    }

    private int execute(String sql, List<Object> values) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            return statement.executeUpdate();
        }
    }

    /**
     * Integers bind as Long, other numbers as BigDecimal to keep all their digits, and booleans as
     * Boolean. Other scalars bind as text, and arrays and objects as their JSON text.
     */
    private static Object value(JsonNode node) {
        if (node == null || node.isNull()) {
            return null;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        if (node.isBoolean()) {
            return node.booleanValue();
        }
        return node.isValueNode() ? node.asText() : node.toString();
    }
}
