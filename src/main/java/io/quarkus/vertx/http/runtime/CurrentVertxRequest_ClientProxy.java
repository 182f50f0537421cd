/*
 * Extends CurrentVertxRequest so it can be injected wherever that type is expected. Each method
 * fetches the instance bound to the currently active request context through arc$delegate and
 * forwards the call to it, so one proxy serves every request. The bean field links the proxy back
 * to CurrentVertxRequest_Bean for that lookup and for arc_bean.
 */
package io.quarkus.vertx.http.runtime;

import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.impl.ClientProxies;
import io.vertx.ext.web.RoutingContext;

/*
 * ArC generated client proxy: forwards each call to the instance of the active request context.
 */
public class CurrentVertxRequest_ClientProxy extends CurrentVertxRequest implements ClientProxy {
    private final CurrentVertxRequest_Bean bean;

    public CurrentVertxRequest_ClientProxy(CurrentVertxRequest_Bean bean) {
        this.bean = bean;
    }

    private CurrentVertxRequest arc$delegate() {
        // Resolves again on every call, so each call reaches whichever request is active at that
        // moment. A call made with no request context active fails instead of returning an
        // instance.
        return (CurrentVertxRequest) ClientProxies.getDelegate(this.bean);
    }

    public Object arc_contextualInstance() {
        return arc$delegate();
    }

    public InjectableBean arc_bean() {
        return this.bean;
    }

    public RoutingContext getCurrent() {
        return arc$delegate().getCurrent();
    }

    public CurrentVertxRequest setCurrent(RoutingContext current) {
        return arc$delegate().setCurrent(current);
    }

    public CurrentVertxRequest setCurrent(RoutingContext current, Object otherHttpContextObject) {
        return arc$delegate().setCurrent(current, otherHttpContextObject);
    }

    public Object getOtherHttpContextObject() {
        return arc$delegate().getOtherHttpContextObject();
    }

    public void setOtherHttpContextObject(Object otherHttpContextObject) {
        arc$delegate().setOtherHttpContextObject(otherHttpContextObject);
    }
}
