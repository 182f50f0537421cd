package io.debezium.server.api;

import io.debezium.metadata.ComponentMetadataProvider;
import io.debezium.metadata.ConfigDescriptor;

/**
 * A sink of Debezium Server.
 */
public interface DebeziumServerSink extends ConfigDescriptor, ComponentMetadataProvider {
}
