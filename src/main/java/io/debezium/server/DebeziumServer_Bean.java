/*
 * Describes DebeziumServer to the ArC container as a singleton bean. create builds a plain
 * instance, and get(CreationalContext) fetches it from the active Singleton context. destroy calls
 * stop on the instance before releasing its creational context.
 */
package io.debezium.server;

import java.util.Set;
import java.util.function.Supplier;

import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.inject.Singleton;

/*
 * ArC generated injectable bean.
 */
public class DebeziumServer_Bean implements InjectableBean, Supplier {
    private final Set types = Sets.of(DebeziumServer.class, Object.class);

    public String getIdentifier() {
        return "debezium_server_DebeziumServer_Bean";
    }

    /**
     * The Supplier view yields this descriptor, not a server instance.
     */
    public Object get() {
        return this;
    }

    public DebeziumServer create(CreationalContext context) {
        return new DebeziumServer();
    }

    public DebeziumServer get(CreationalContext context) {
        // Every call goes through the Singleton context rather than create, so all callers share
        // one instance.
        return (DebeziumServer) Arc.container().getActiveContext(Singleton.class).get(this, new CreationalContextImpl(this));
    }

    public void destroy(Object instance, CreationalContext context) {
        ((DebeziumServer) instance).stop();
        context.release();
    }

    public Set getTypes() {
        return this.types;
    }

    public Class getScope() {
        return Singleton.class;
    }

    public Class getBeanClass() {
        return DebeziumServer.class;
    }
}
