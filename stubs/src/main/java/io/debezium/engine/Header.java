/*
 * Stand-in for Debezium's engine API (io.debezium:debezium-api): a header of a change event.
 */
package io.debezium.engine;

public interface Header<T> {

    String getKey();

    T getValue();
}
