/*
 * Launcher of a real single-node Kafka broker (KRaft, broker and controller in one process) from the served
 * Kafka jars: formats the storage named by the given server.properties (once), then runs the broker.
 */
package stubs.kafka;

import org.apache.kafka.common.Uuid;

import kafka.Kafka;
import kafka.tools.StorageTool;

public class KafkaBroker {

    public static void main(String[] args) {
        String properties = args[0];
        int rc = StorageTool.execute(new String[]{ "format", "--ignore-formatted", "-t", Uuid.randomUuid().toString(), "-c", properties },
                System.out);
        if (rc != 0) {
            throw new IllegalStateException("Formatting the Kafka storage failed: " + rc);
        }
        Kafka.main(new String[]{ properties });
    }
}
