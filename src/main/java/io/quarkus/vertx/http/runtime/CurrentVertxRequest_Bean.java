/*
 * Registers CurrentVertxRequest as a request-scoped bean. create makes a plain new instance, while
 * get(CreationalContext) hands out a single proxy that looks up the current request's instance on
 * every call.
 */
package io.quarkus.vertx.http.runtime;

import java.util.Set;
import java.util.function.Supplier;

import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.RequestScoped;
import jakarta.enterprise.context.spi.CreationalContext;

/*
 * ArC generated injectable bean: the current Vert.x request, one a request, reached through its client proxy.
 */
public class CurrentVertxRequest_Bean implements InjectableBean, Supplier {
    private final Set types = Sets.of(CurrentVertxRequest.class, Object.class);
    /**
     * Built once for each bean object and returned to every caller of get(CreationalContext).
     * Callers therefore share this proxy rather than holding a request's instance.
     */
    private final CurrentVertxRequest_ClientProxy proxy = new CurrentVertxRequest_ClientProxy(this);

    public String getIdentifier() {
        return "vertx_http_runtime_CurrentVertxRequest_Bean";
    }

    /**
     * Used as a Supplier, it yields the bean itself rather than an instance.
     */
    public Object get() {
        return this;
    }

    public CurrentVertxRequest create(CreationalContext context) {
        return new CurrentVertxRequest();
    }

    public CurrentVertxRequest get(CreationalContext context) {
        return this.proxy;
    }

    public Set getTypes() {
        return this.types;
    }

    public Class getScope() {
        return RequestScoped.class;
    }

    public Class getBeanClass() {
        return CurrentVertxRequest.class;
    }
}
