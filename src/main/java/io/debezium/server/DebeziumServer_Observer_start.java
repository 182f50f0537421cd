/*
 * Delivers the Quarkus StartupEvent to DebeziumServer.start. The observer is tied to the bean
 * passed to its constructor; on notify it resolves that bean's instance through get and hands it
 * the event.
 */
package io.debezium.server;

import java.lang.reflect.Type;

import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableObserverMethod;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.runtime.StartupEvent;

import jakarta.enterprise.inject.spi.EventContext;

/*
 * ArC generated observer method: DebeziumServer.start(@Observes StartupEvent).
 */
public class DebeziumServer_Observer_start implements InjectableObserverMethod {
    private final InjectableBean bean;

    public DebeziumServer_Observer_start(InjectableBean bean) {
        this.bean = bean;
    }

    public Class getBeanClass() {
        return DebeziumServer.class;
    }

    public String getDeclaringBeanIdentifier() {
        return this.bean.getIdentifier();
    }

    public Type getObservedType() {
        return StartupEvent.class;
    }

    public void notify(EventContext eventContext) {
        // Resolving through the bean's get means that, for DebeziumServer_Bean, the instance held
        // by the Singleton context receives the event.
        DebeziumServer server = (DebeziumServer) this.bean.get(new CreationalContextImpl(this.bean));
        server.start((StartupEvent) eventContext.getEvent());
    }
}
