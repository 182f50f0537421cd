/*
 * Stand-in for Debezium's io.debezium.metadata.ComponentMetadataProvider: a type of every sink bean; no member is called.
 */
package io.debezium.metadata;

public interface ComponentMetadataProvider {
}
