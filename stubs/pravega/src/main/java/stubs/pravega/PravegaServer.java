/*
 * Not a stand-in: starts a real in-memory Pravega (ZooKeeper, controller and segment store in this JVM) from the
 * served pravega-standalone jars, then creates the scope and the streams named by -Dscope and -Dstreams.
 */
package stubs.pravega;

import java.net.URI;

import io.pravega.client.admin.StreamManager;
import io.pravega.client.stream.ScalingPolicy;
import io.pravega.client.stream.StreamConfiguration;
import io.pravega.local.LocalPravegaEmulator;

public final class PravegaServer {

    public static void main(String[] args) throws Exception {
        // no config file, no REST server (8080/9091) and no admin gateway (9999): only ZooKeeper, controller and segment store
        System.setProperty("singlenode.configurationFile", System.getProperty("singlenode.configurationFile", "/dev/null"));
        System.setProperty("singlenode.controller.rest.enable", "false");
        System.setProperty("singlenode.admin.gateway.enable", "false");
        LocalPravegaEmulator.main(args);
        final URI controller = URI.create("tcp://127.0.0.1:" + Integer.getInteger("singlenode.controller.rpc.port", 9090));
        final String scope = System.getProperty("scope", "debezium");
        try (StreamManager manager = StreamManager.create(controller)) {
            manager.createScope(scope);
            for (String stream : System.getProperty("streams", "").split(",")) {
                if (!stream.isBlank()) {
                    manager.createStream(scope, stream.trim(), StreamConfiguration.builder().scalingPolicy(ScalingPolicy.fixed(1)).build());
                }
            }
        }
        System.out.println("Pravega ready at " + controller + ", scope '" + scope + "', streams '" + System.getProperty("streams", "") + "'");
    }
}
