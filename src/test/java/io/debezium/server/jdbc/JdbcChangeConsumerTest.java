/*
 * Runs the JDBC sink against local PostgreSQL and MariaDB databases, recreating table jdbctest
 * before each check. A create, create, update, delete and tombstone sequence must leave only row
 * 1, updated. A batch with a failing record must leave the table empty and nothing marked
 * processed. A wrong password must stop the start with the driver's message.
 */
package io.debezium.server.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import io.debezium.server.TestApp;
import io.quarkus.arc.Arc;
import io.quarkus.arc.InstanceHandle;

/**
 * Needs the machine's PostgreSQL on 127.0.0.1:5432 and MariaDB on 127.0.0.1:3306 (database test).
 */
public class JdbcChangeConsumerTest {

    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";
    private static final String MARIADB = "jdbc:mariadb://127.0.0.1:3306/test";

    @Test
    public void shouldLeaveTheFirstRowUpdatedInPostgreSql() throws Exception {
        assertApplied(PG, "postgres", "server.public.jdbctest");
    }

    @Test
    public void shouldLeaveTheFirstRowUpdatedInMariaDb() throws Exception {
        assertApplied(MARIADB, "root", "server.test.jdbctest");
    }

    @Test
    public void shouldMarkNoRecordProcessedWhenTheBatchIsRolledBack() throws Exception {
        // Connects with an empty password; the sink is given no password property either.
        try (Connection db = DriverManager.getConnection(PG, "postgres", ""); Statement statement = db.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS jdbctest");
            statement.execute("CREATE TABLE jdbctest (id INT PRIMARY KEY, name VARCHAR(50))");
            final List<Object> processed = new ArrayList<>();
            // Resources close in reverse order, so the bean handle is released before the
            // application stops.
            try (TestApp app = TestApp.start("debezium.sink.type=jdbc", "debezium.sink.jdbc.url=" + PG, "debezium.sink.jdbc.user=postgres");
                    InstanceHandle<JdbcChangeConsumer> sink = Arc.container().instance(JdbcChangeConsumer.class)) {
                // The first record targets the real table and the second a table that does not
                // exist.
                assertThrows(RuntimeException.class, () -> TestApp.handleBatch(sink.get(), processed,
                        "server.public.jdbctest", "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anne\"},\"op\":\"c\"}",
                        "server.public.nosuchtable", "{\"id\":1}", "{\"after\":{\"id\":1},\"op\":\"c\"}"));
            }
            // An empty table means the insert of row 1 did not persist once the batch failed.
            assertEquals(List.of(), rows(statement));
            assertEquals(List.of(), processed);
        }
    }

    @Test
    public void shouldStopWithTheDriverMessageOnAWrongPassword() throws Exception {
        try (Connection db = DriverManager.getConnection(MARIADB, "root", ""); Statement statement = db.createStatement()) {
            // Creates a user with a known password, so the failure comes from a rejected password
            // rather than an unknown user.
            statement.execute("CREATE USER IF NOT EXISTS 'jdbctest'@'%' IDENTIFIED BY 'secret'");
        }
        // close runs only if start succeeds.
        final Exception e = assertThrows(Exception.class, () -> TestApp.start("debezium.sink.type=jdbc", "debezium.sink.jdbc.url=" + MARIADB,
                "debezium.sink.jdbc.user=jdbctest", "debezium.sink.jdbc.password=wrong").close());
        final StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage()).append('\n');
        }
        assertTrue(messages.toString().contains("Access denied for user 'jdbctest'"), messages.toString());
    }

    /**
     * The five events create row 1 and then rename it to Anna, create row 2 and then delete it,
     * and end with a tombstone for key 2, which must not bring the row back.
     */
    private static void assertApplied(String url, String user, String destination) throws Exception {
        try (Connection db = DriverManager.getConnection(url, user, ""); Statement statement = db.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS jdbctest");
            statement.execute("CREATE TABLE jdbctest (id INT PRIMARY KEY, name VARCHAR(50))");
            try (TestApp app = TestApp.start("debezium.sink.type=jdbc", "debezium.sink.jdbc.url=" + url, "debezium.sink.jdbc.user=" + user)) {
                app.event(destination, "{\"id\":1}", "{\"after\":{\"id\":1,\"name\":\"Anne\"},\"op\":\"c\"}");
                app.event(destination, "{\"id\":2}", "{\"after\":{\"id\":2,\"name\":\"Bob\"},\"op\":\"c\"}");
                app.event(destination, "{\"id\":1}", "{\"before\":{\"id\":1,\"name\":\"Anne\"},\"after\":{\"id\":1,\"name\":\"Anna\"},\"op\":\"u\"}");
                app.event(destination, "{\"id\":2}", "{\"before\":{\"id\":2,\"name\":\"Bob\"},\"after\":null,\"op\":\"d\"}");
                app.event(destination, "{\"id\":2}", null);
                // Polls for up to 30 s until only "1 Anna" remains.
                for (int i = 0; i < 300 && !rows(statement).equals(List.of("1 Anna")); i++) {
                    Thread.sleep(100);
                }
            }
            // Checked again after the application has stopped.
            assertEquals(List.of("1 Anna"), rows(statement));
        }
    }

    /**
     * Returns each row as "id name", ordered by id, so "1 Anna" is row 1 with name Anna.
     */
    private static List<String> rows(Statement statement) throws Exception {
        final List<String> rows = new ArrayList<>();
        try (ResultSet rs = statement.executeQuery("SELECT id, name FROM jdbctest ORDER BY id")) {
            while (rs.next()) {
                rows.add(rs.getInt(1) + " " + rs.getString(2));
            }
        }
        return rows;
    }
}
