/*
 * Registers the DebeziumServerConfig mapping as a synthetic CDI bean, exposed under the mapping
 * interface and Object. Both create and get(CreationalContext) look the mapping up from the
 * SmallRye config behind the MicroProfile ConfigProvider, so whoever injects it receives the
 * instance SmallRye holds for that mapping.
 */
package io.debezium.server;

import java.util.Set;
import java.util.function.Supplier;

import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.Sets;
import io.smallrye.config.SmallRyeConfig;

import jakarta.enterprise.context.spi.CreationalContext;

import org.eclipse.microprofile.config.ConfigProvider;

/*
 * ArC generated synthetic bean of the config mapping DebeziumServerConfig.
 */
public class DebeziumServerConfig_Bean implements InjectableBean, Supplier {
    private final Set types = Sets.of(DebeziumServerConfig.class, Object.class);

    public String getIdentifier() {
        return "debezium_server_DebeziumServerConfig_Bean";
    }

    /**
     * The Supplier view yields this bean descriptor itself, not a config instance.
     */
    public Object get() {
        return this;
    }

    public DebeziumServerConfig create(CreationalContext context) {
        return ConfigProvider.getConfig().unwrap(SmallRyeConfig.class).getConfigMapping(DebeziumServerConfig.class);
    }

    public DebeziumServerConfig get(CreationalContext context) {
        return create(context);
    }

    public Set getTypes() {
        return this.types;
    }

    public Kind getKind() {
        return Kind.SYNTHETIC;
    }

    public Class getBeanClass() {
        return DebeziumServerConfig.class;
    }
}
