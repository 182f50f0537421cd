/*
 * Creates a second router, publishes it under proxykey119 in the startup context and registers the
 * health endpoints on it, then adds /api routes to the main router that preinitializeRouter stored
 * under proxykey67. Every route goes through VertxHttpRecorder.addRoute with a BasicRoute carrying
 * a path and either a name or an order, plus a handler and the NORMAL handler type. The router has
 * to be stored before the route blocks run, because each block reads proxykey119 back from the
 * context instead of reusing the local value. The finalizeRouter task later mounts this router
 * into the main one at /q/.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupTask;

public class VertxHttpProcessor$initializeRouter1170558285 implements StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.initializeRouter");
        deploy_0(context, $quarkus$createArray());
    }

    /**
     * deploy_0 builds the recorder from the same five mappings as the other router tasks and uses
     * it both to create the router and for all nine addRoute calls.
     */
    public void deploy_0(io.quarkus.runtime.StartupContext context, Object[] parameters) {
        Object io_quarkus_vertx_http_runtime_VertxHttpBuildTimeConfig_1 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig.class, "quarkus.http");
        Object io_quarkus_vertx_http_runtime_management_ManagementInterfaceBuildTimeConfig_2 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig.class, "quarkus.management");
        Object io_quarkus_vertx_http_runtime_VertxHttpConfig_3 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.vertx.http.runtime.VertxHttpConfig.class, "quarkus.http");
        Object io_quarkus_vertx_http_runtime_management_ManagementConfig_4 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.vertx.http.runtime.management.ManagementConfig.class, "quarkus.management");
        Object io_quarkus_runtime_shutdown_ShutdownConfig_5 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.runtime.shutdown.ShutdownConfig.class, "quarkus.shutdown");
        io.quarkus.runtime.RuntimeValue runtimeValue_6 = new io.quarkus.runtime.RuntimeValue(io_quarkus_vertx_http_runtime_VertxHttpConfig_3);
        io.quarkus.runtime.RuntimeValue runtimeValue_7 = new io.quarkus.runtime.RuntimeValue(io_quarkus_vertx_http_runtime_management_ManagementConfig_4);
        io.quarkus.runtime.RuntimeValue runtimeValue_8 = new io.quarkus.runtime.RuntimeValue(io_quarkus_runtime_shutdown_ShutdownConfig_5);
        io.quarkus.vertx.http.runtime.VertxHttpRecorder vertxHttpRecorder_9 = (new io.quarkus.vertx.http.runtime.VertxHttpRecorder((io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig) io_quarkus_vertx_http_runtime_VertxHttpBuildTimeConfig_1, (io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig) io_quarkus_vertx_http_runtime_management_ManagementInterfaceBuildTimeConfig_2, runtimeValue_6, runtimeValue_7, runtimeValue_8));
        // The supplier under proxykey59 is the same value that preinitializeRouter hands to
        // initializeRouter and that openSocket hands to startServer.
        java.util.function.Supplier supplier_10 = (java.util.function.Supplier ) context.getValue("proxykey59");
        // preinitializeRouter makes this same initializeRouter call to create the main router, so
        // both routers come from the same recorder method and the same supplier.
        io.quarkus.runtime.RuntimeValue<?> runtimeValue_11 = vertxHttpRecorder_9. initializeRouter(supplier_10);
        // Storing the router under proxykey119 lets finalizeRouter mount it and lets the blocks
        // below look it up, so it must happen before the first getValue of that key.
        context.putValue("proxykey119" , runtimeValue_11);
        {
            // Each block is scoped in braces so its locals stay separate. The health blocks differ
            // only in name, path and handler class.
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_12_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            // The name is the path with /q/ in front, which is the prefix finalizeRouter mounts
            // this router under.
            $$basicRoute_12_1.setName("/q/health");

            $$basicRoute_12_1.setPath("/health");
            // A new handler instance is created for each route, so no handler is shared between
            // blocks.
            io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler healthHandler_13 = new io.quarkus.smallrye.health.runtime.SmallRyeHealthHandler();
            // This returns the same RuntimeValue that was put under proxykey119 above.
            io.quarkus.runtime.RuntimeValue runtimeValue_14 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            // The handler type is resolved by name in every block. NORMAL is used for all routes
            // here, and an unknown name would throw IllegalArgumentException.
            io.quarkus.vertx.http.runtime.HandlerType handlerType_15 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            // The BasicRoute is cast to Function to match the parameter type of addRoute.
            vertxHttpRecorder_9.addRoute(runtimeValue_14,  (java.util.function.Function) $$basicRoute_12_1, healthHandler_13, handlerType_15);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_16_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            // Liveness, readiness, wellness and startup each get their own path under /health and
            // their own handler class.
            $$basicRoute_16_1.setName("/q/health/live");

            $$basicRoute_16_1.setPath("/health/live");
            io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler healthHandler_17 = new io.quarkus.smallrye.health.runtime.SmallRyeLivenessHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_18 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_19 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_18,  (java.util.function.Function) $$basicRoute_16_1, healthHandler_17, handlerType_19);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_20_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_20_1.setName("/q/health/ready");

            $$basicRoute_20_1.setPath("/health/ready");
            io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler healthHandler_21 = new io.quarkus.smallrye.health.runtime.SmallRyeReadinessHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_22 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_23 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_22,  (java.util.function.Function) $$basicRoute_20_1, healthHandler_21, handlerType_23);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_24_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_24_1.setName("/q/health/group");

            $$basicRoute_24_1.setPath("/health/group");
            io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler healthHandler_25 = new io.quarkus.smallrye.health.runtime.SmallRyeHealthGroupHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_26 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_27 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_26,  (java.util.function.Function) $$basicRoute_24_1, healthHandler_25, handlerType_27);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_28_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            // For the per-group route, the name stops at /q/health/group/ while the path ends in a
            // wildcard. A request such as /health/group/foo therefore goes to
            // SmallRyeIndividualHealthGroupHandler, while the bare /health/group is served by the
            // route above.
            $$basicRoute_28_1.setName("/q/health/group/");

            $$basicRoute_28_1.setPath("/health/group/*");
            io.quarkus.smallrye.health.runtime.SmallRyeIndividualHealthGroupHandler healthHandler_29 = new io.quarkus.smallrye.health.runtime.SmallRyeIndividualHealthGroupHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_30 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_31 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_30,  (java.util.function.Function) $$basicRoute_28_1, healthHandler_29, handlerType_31);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_32_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_32_1.setName("/q/health/well");

            $$basicRoute_32_1.setPath("/health/well");
            io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler healthHandler_33 = new io.quarkus.smallrye.health.runtime.SmallRyeWellnessHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_34 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_35 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_34,  (java.util.function.Function) $$basicRoute_32_1, healthHandler_33, handlerType_35);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_36_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_36_1.setName("/q/health/started");

            $$basicRoute_36_1.setPath("/health/started");
            io.quarkus.smallrye.health.runtime.SmallRyeStartupHandler healthHandler_37 = new io.quarkus.smallrye.health.runtime.SmallRyeStartupHandler();
            io.quarkus.runtime.RuntimeValue runtimeValue_38 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_39 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_38,  (java.util.function.Function) $$basicRoute_36_1, healthHandler_37, handlerType_39);
        }

        {
            // The /api routes go on the main router from proxykey67, not on the proxykey119
            // router, and they set an order of 20500 instead of a name.
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_40_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_40_1.setOrder(20500);

            $$basicRoute_40_1.setPath("/api");
            io.quarkus.runtime.RuntimeValue runtimeValue_41 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey67");
            // Both /api routes read their handler from proxykey116, so /api and the paths under
            // /api/ share one handler and one order.
            io.vertx.core.Handler io_vertx_core_Handler_42 = (io.vertx.core.Handler) context.getValue("proxykey116");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_43 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            // This adds to the router that preinitializeRouter created, so that task must have run
            // first.
            vertxHttpRecorder_9.addRoute(runtimeValue_41,  (java.util.function.Function) $$basicRoute_40_1, io_vertx_core_Handler_42, handlerType_43);
        }

        {
            io.quarkus.vertx.http.runtime.BasicRoute $$basicRoute_44_1 = new io.quarkus.vertx.http.runtime.BasicRoute();
            $$basicRoute_44_1.setOrder(20500);

            // The wildcard form covers paths under /api/, and the previous route covers the bare
            // /api, both with order 20500 and the same handler.
            $$basicRoute_44_1.setPath("/api/*");
            io.quarkus.runtime.RuntimeValue runtimeValue_45 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey67");
            io.vertx.core.Handler io_vertx_core_Handler_46 = (io.vertx.core.Handler) context.getValue("proxykey116");
            io.quarkus.vertx.http.runtime.HandlerType handlerType_47 = io.quarkus.vertx.http.runtime.HandlerType.valueOf("NORMAL");
            vertxHttpRecorder_9.addRoute(runtimeValue_45,  (java.util.function.Function) $$basicRoute_44_1, io_vertx_core_Handler_46, handlerType_47);
        }

    }

    /**
     * Returns a new empty array, which deploy passes to deploy_0 as parameters.
     */
    public Object[] $quarkus$createArray() {
        return new Object[]{

        };
    }
}
