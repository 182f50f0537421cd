/*
 * Starts the HTTP server: it builds a VertxHttpRecorder from the five HTTP, management and
 * shutdown mappings and calls startServer with values taken from the startup context. The supplier
 * under proxykey59 is the one the router tasks also use. The ShutdownContext is looked up with its
 * class name as the key. A checked IOException from startServer is rethrown unchecked.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupTask;

public class VertxHttpProcessor$openSocket1873327713 implements StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.openSocket");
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
        io.quarkus.vertx.http.runtime.VertxHttpRecorder vertxHttpRecorder_9 = (new io.quarkus.vertx.http.runtime.VertxHttpRecorder((io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig) io_quarkus_vertx_http_runtime_VertxHttpBuildTimeConfig_1, (io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig) io_quarkus_vertx_http_runtime_management_ManagementInterfaceBuildTimeConfig_2, runtimeValue_6, runtimeValue_7, runtimeValue_8));
        java.util.function.Supplier supplier_10 = (java.util.function.Supplier ) context.getValue("proxykey59");
        // The ShutdownContext is keyed by its fully qualified class name rather than by a proxykey
        // string.
        io.quarkus.runtime.ShutdownContext shutdownContext_11 = (io.quarkus.runtime.ShutdownContext) context.getValue("io.quarkus.runtime.ShutdownContext");
        // NORMAL is looked up by name, and a string matching no LaunchMode constant would make
        // valueOf throw IllegalArgumentException.
        io.quarkus.runtime.LaunchMode launchMode_12 = io.quarkus.runtime.LaunchMode.valueOf("NORMAL");
        // proxykey6 supplies a second value to startServer, separate from the proxykey59 supplier
        // used for the routers.
        java.util.function.Supplier supplier_13 = (java.util.function.Supplier ) context.getValue("proxykey6");
        // Neither deploy_0 nor the deploy override declares checked exceptions, so the IOException
        // has to be wrapped. UncheckedIOException keeps it as the cause and propagates out of
        // deploy.
        try {
            // Besides the two suppliers, the shutdown context and the launch mode, the call passes
            // fixed flags: false and true before the proxykey6 supplier, and false and true after
            // the new empty list.
            vertxHttpRecorder_9.startServer(supplier_10, shutdownContext_11, launchMode_12, false, true, supplier_13,  new java.util.ArrayList(), false, true);
        } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    public Object[] $quarkus$createArray() {
        return new Object[]{

        };
    }
}
