/*
 * Stand-in for Debezium's engine API (io.debezium:debezium-api): the marker of a serialization format.
 */
package io.debezium.engine.format;

public interface SerializationFormat<T> {
}
