/*
 * Wires RESTEasy into Vert.x HTTP. Three config mappings are loaded, the runtime HTTP config is
 * wrapped in a RuntimeValue, and a recorder is built from them. The recorder yields a request
 * handler and a failure handler, each stored in the startup context under its own key, and then
 * start is called with the shutdown context. Both handlers read the same two earlier context
 * entries, one cast to Supplier and one to Executor, so the tasks that store those keys must
 * already have run.
 */
package io.quarkus.runner.recorded;

import io.quarkus.resteasy.runtime.ResteasyVertxConfig;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.eclipse.microprofile.config.ConfigProvider;

public class ResteasyStandaloneBuildStep$boot288244080 implements StartupTask {

    public ResteasyStandaloneBuildStep$boot288244080() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ResteasyStandaloneBuildStep.boot");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ResteasyVertxConfig resteasyVertxConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ResteasyVertxConfig.class, "quarkus.resteasy.vertx");
        final VertxHttpBuildTimeConfig httpBuildTimeConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxHttpBuildTimeConfig.class, "quarkus.http");
        final VertxHttpConfig httpConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxHttpConfig.class, "quarkus.http");
        final RuntimeValue httpRuntimeConfig = new RuntimeValue(httpConfig);
        final ResteasyStandaloneRecorder resteasyStandaloneRecorder = new ResteasyStandaloneRecorder(
                (ResteasyVertxConfig) resteasyVertxConfig,
                (VertxHttpBuildTimeConfig) httpBuildTimeConfig,
                (RuntimeValue) httpRuntimeConfig);
        // The request handler receives an empty, immutable map as its last argument.
        context.putValue("proxykey116", resteasyStandaloneRecorder.vertxRequestHandler(
                (Supplier) context
                        .getValue("proxykey59"),
                (Executor) context
                        .getValue("proxykey54"),
                (Map) Collections.emptyMap()));
        // The failure handler takes the same supplier and executor as the request handler, plus
        // three true flags.
        context.putValue("proxykey117", resteasyStandaloneRecorder.vertxFailureHandler(
                (Supplier) context
                        .getValue("proxykey59"),
                (Executor) context
                        .getValue("proxykey54"),
                true, true, true));
        // start is called last, after both handlers are stored. It receives the shutdown context
        // stored under its class name and the value false.
        resteasyStandaloneRecorder.start((ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext"),
                false);
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
