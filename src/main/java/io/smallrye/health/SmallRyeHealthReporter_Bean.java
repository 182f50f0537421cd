/*
 * Registers SmallRyeHealthReporter as an application-scoped bean. create builds the reporter and
 * runs its postConstruct. get asks the active application context for the instance, which is
 * created through create on first use and returned as the same object afterwards.
 */
package io.smallrye.health;

import java.util.Set;
import java.util.function.Supplier;

import io.quarkus.arc.Arc;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.context.spi.CreationalContext;

/*
 * ArC generated injectable bean: the health reporter the /q/health handlers look up.
 */
public class SmallRyeHealthReporter_Bean implements InjectableBean, Supplier {
    private final Set types = Sets.of(SmallRyeHealthReporter.class, Object.class);

    public String getIdentifier() {
        return "smallrye_health_SmallRyeHealthReporter_Bean";
    }

    public Object get() {
        return this;
    }

    public SmallRyeHealthReporter create(CreationalContext context) {
        SmallRyeHealthReporter instance = new SmallRyeHealthReporter();
        // postConstruct runs before the instance is handed to the context, so no caller ever sees
        // an uninitialised reporter.
        instance.postConstruct();
        return instance;
    }

    public SmallRyeHealthReporter get(CreationalContext context) {
        // No client proxy is used: callers get the context's instance directly. A fresh
        // CreationalContextImpl is passed in case the context has to create the instance.
        return (SmallRyeHealthReporter) Arc.container().getActiveContext(ApplicationScoped.class).get(this,
                new CreationalContextImpl(this));
    }

    public Set getTypes() {
        return this.types;
    }

    public Class getScope() {
        return ApplicationScoped.class;
    }

    public Class getBeanClass() {
        return SmallRyeHealthReporter.class;
    }
}
