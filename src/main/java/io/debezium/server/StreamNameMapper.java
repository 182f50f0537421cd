package io.debezium.server;

/**
 * Maps the destination of a change event to the name of the stream (topic, queue, table, ...) a sink writes to.
 */
public interface StreamNameMapper {
    String map(String topic);
}
