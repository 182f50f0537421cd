/*
 * Completes the HTTP router setup by collecting the values that earlier startup tasks left in the
 * shared context and handing them to VertxHttpRecorder.finalizeRouter. Along the way it stores a
 * graceful-shutdown handler under proxykey121 and mounts the router kept under proxykey119 into
 * the main router under proxykey67 at /q/. It also wraps three stored handlers in SimpleFilter
 * objects. It reads keys written by preinitializeRouter (proxykey67, proxykey68), initializeRouter
 * (proxykey119), cors (proxykey33) and bodyHandler (proxykey70), so those values are only present
 * once those tasks have run.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupTask;

public class VertxHttpProcessor$finalizeRouter1664818879 implements StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.finalizeRouter");
        deploy_0(context, $quarkus$createArray());
    }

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
        // One recorder instance is kept in a variable because three calls below use it:
        // createGracefulShutdownHandler, mountFrameworkRouter and finalizeRouter.
        io.quarkus.vertx.http.runtime.VertxHttpRecorder vertxHttpRecorder_9 = (new io.quarkus.vertx.http.runtime.VertxHttpRecorder((io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig) io_quarkus_vertx_http_runtime_VertxHttpBuildTimeConfig_1, (io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig) io_quarkus_vertx_http_runtime_management_ManagementInterfaceBuildTimeConfig_2, runtimeValue_6, runtimeValue_7, runtimeValue_8));
        // The shutdown handler stored under proxykey121 is read back a few lines later and passed
        // to finalizeRouter, cast to GracefulShutdownFilter.
        context.putValue("proxykey121" , vertxHttpRecorder_9. createGracefulShutdownHandler());
        io.quarkus.runtime.RuntimeValue mainRouter = (io.quarkus.runtime.RuntimeValue) context.getValue("proxykey67");
        io.quarkus.runtime.RuntimeValue frameworkRouter = (io.quarkus.runtime.RuntimeValue) context.getValue("proxykey119");
        // This prefix lines up with the health route names set in initializeRouter. For example,
        // the route with path /health/live on the proxykey119 router is named /q/health/live,
        // which is /q/ followed by the path.
        vertxHttpRecorder_9.mountFrameworkRouter(mainRouter, frameworkRouter, "/q/");
        io.vertx.core.Handler io_vertx_core_Handler_10 = (io.vertx.core.Handler) context.getValue("proxykey10");
        // Each filter is built the same way: the failure-handler flag, then the handler from the
        // context, then the priority. The first two filters wrap the handler from proxykey10 and
        // the CORS handler from proxykey33, with priorities 199 and 300.
        io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter filters$SimpleFilter_11 = new io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter();
        filters$SimpleFilter_11.setFailureHandler(false);
        filters$SimpleFilter_11.setHandler(io_vertx_core_Handler_10);
        filters$SimpleFilter_11.setPriority(199);
        io.vertx.core.Handler io_vertx_core_Handler_12 = (io.vertx.core.Handler) context.getValue("proxykey33");
        io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter filters$SimpleFilter_13 = new io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter();
        filters$SimpleFilter_13.setFailureHandler(false);
        filters$SimpleFilter_13.setHandler(io_vertx_core_Handler_12);
        filters$SimpleFilter_13.setPriority(300);
        io.vertx.core.Handler io_vertx_core_Handler_14 = (io.vertx.core.Handler) context.getValue("proxykey117");
        io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter filters$SimpleFilter_15 = new io.quarkus.vertx.http.runtime.filters.Filters.SimpleFilter();
        // Unlike the other two, this filter is marked as a failure handler, and its priority is
        // one above Integer.MIN_VALUE.
        filters$SimpleFilter_15.setFailureHandler(true);
        filters$SimpleFilter_15.setHandler(io_vertx_core_Handler_14);
        filters$SimpleFilter_15.setPriority(-2147483647);
        Object io_quarkus_runtime_LiveReloadConfig_16 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.runtime.LiveReloadConfig.class, "quarkus.live-reload");
        // The same empty Optional is passed to finalizeRouter twice, as its sixth and its last
        // argument.
        java.util.Optional optional_17 = (java.util.Optional ) java.util.Optional.empty();
        java.util.function.BooleanSupplier[] arrayOfBooleanSupplier_18 = new java.util.function.BooleanSupplier[0];
        Object io_quarkus_runtime_logging_LogBuildTimeConfig_19 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.runtime.logging.LogBuildTimeConfig.class, "quarkus.log");
        java.util.function.Consumer consumer_20 = (java.util.function.Consumer) context.getValue("proxykey114");
        java.util.function.Supplier supplier_21 = (java.util.function.Supplier ) context.getValue("proxykey59");
        // proxykey67 is read again here under a second name, so both variables hold what that same
        // key returns.
        io.quarkus.runtime.RuntimeValue runtimeValue_22 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey67");
        io.quarkus.runtime.RuntimeValue runtimeValue_23 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey68");
        io.quarkus.runtime.RuntimeValue runtimeValue_24 = (io.quarkus.runtime.RuntimeValue ) context.getValue("proxykey119");
        // The launch mode is fixed to NORMAL by name, and valueOf would throw
        // IllegalArgumentException if the string matched no constant.
        io.quarkus.runtime.LaunchMode launchMode_25 = io.quarkus.runtime.LaunchMode.valueOf("NORMAL");
        io.vertx.core.Handler io_vertx_core_Handler_26 = (io.vertx.core.Handler) context.getValue("proxykey70");
        Object io_quarkus_vertx_http_runtime_filters_GracefulShutdownFilter_27 = context.getValue("proxykey121");
        java.util.concurrent.Executor executor_28 = (java.util.concurrent.Executor) context.getValue("proxykey54");
        // The filter list is filled through an anonymous ArrayList subclass with initial capacity
        // 3, in the order priority 199, priority 300, then the failure filter. The same /q/ prefix
        // used for mounting is passed again next to the root path /. The NORMAL launch mode, an
        // empty BooleanSupplier array and several new empty lists complete the call.
        vertxHttpRecorder_9.finalizeRouter(consumer_20,  (java.util.List )new java.util.ArrayList(3) {{add(filters$SimpleFilter_11); add(filters$SimpleFilter_13); add(filters$SimpleFilter_15);}}, new java.util.ArrayList<>(),  supplier_21, (io.quarkus.runtime.LiveReloadConfig) io_quarkus_runtime_LiveReloadConfig_16, optional_17, runtimeValue_22, runtimeValue_23, runtimeValue_24, null, "/", "/q/", launchMode_25, arrayOfBooleanSupplier_18, io_vertx_core_Handler_26, (io.quarkus.vertx.http.runtime.filters.GracefulShutdownFilter) io_quarkus_vertx_http_runtime_filters_GracefulShutdownFilter_27, executor_28, (io.quarkus.runtime.logging.LogBuildTimeConfig) io_quarkus_runtime_logging_LogBuildTimeConfig_19,  null,  null,  new java.util.ArrayList<>(), optional_17);
    }

    public Object[] $quarkus$createArray() {
        return new Object[]{

        };
    }
}
