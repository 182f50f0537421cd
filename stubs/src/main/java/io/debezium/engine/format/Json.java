/*
 * Stand-in for Debezium's engine API (io.debezium:debezium-api): JSON text, the format debezium.format.* names.
 */
package io.debezium.engine.format;

public class Json implements SerializationFormat<String> {
}
