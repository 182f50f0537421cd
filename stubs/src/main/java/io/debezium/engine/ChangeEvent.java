/*
 * Stand-in for Debezium's engine API (io.debezium:debezium-api): a change event as the engine hands it to a sink.
 */
package io.debezium.engine;

import java.util.List;

public interface ChangeEvent<K, V> {

    K key();

    V value();

    String destination();

    <H> List<Header<H>> headers();
}
