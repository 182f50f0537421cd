/*
 * Stand-in for Debezium's io.debezium.metadata.ConfigDescriptor: a type of every sink bean; no member is called.
 */
package io.debezium.metadata;

public interface ConfigDescriptor {
}
