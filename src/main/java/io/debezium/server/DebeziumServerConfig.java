package io.debezium.server;

import io.smallrye.config.ConfigMapping;
import io.smallrye.config.WithDefault;

/**
 * The settings of Debezium Server under {@code debezium.} that the server's own parts read.
 */
@ConfigMapping(prefix = "debezium")
public interface DebeziumServerConfig {

    Api api();

    interface Api {
        /**
         * Whether the REST API (signals) takes requests.
         */
        @WithDefault("true")
        boolean enabled();
    }
}
