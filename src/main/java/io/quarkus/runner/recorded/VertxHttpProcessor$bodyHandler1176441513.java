/*
 * Creates the request-body handler and stores it in the shared startup context under proxykey70,
 * where the finalizeRouter task reads it back and passes it to VertxHttpRecorder.finalizeRouter.
 * deploy records the step name and hands an empty argument array to deploy_0. deploy_0 reads five
 * configuration mappings, wraps the three runtime ones in RuntimeValue holders, builds a
 * VertxHttpRecorder from all five and stores what createBodyHandler returns.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupTask;

public class VertxHttpProcessor$bodyHandler1176441513 implements StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.bodyHandler");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(io.quarkus.runtime.StartupContext context, Object[] parameters) {
        // Each mapping is looked up from the current MicroProfile config cast to SmallRyeConfig,
        // and the cast throws ClassCastException if the config is another implementation. The
        // quarkus.http prefix serves both the build-time mapping here and the runtime mapping two
        // lines below.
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
        // Only the three runtime mappings are wrapped in RuntimeValue, which matches the recorder
        // constructor: it takes the two build-time mappings directly.
        io.quarkus.runtime.RuntimeValue runtimeValue_6 = new io.quarkus.runtime.RuntimeValue(io_quarkus_vertx_http_runtime_VertxHttpConfig_3);
        io.quarkus.runtime.RuntimeValue runtimeValue_7 = new io.quarkus.runtime.RuntimeValue(io_quarkus_vertx_http_runtime_management_ManagementConfig_4);
        io.quarkus.runtime.RuntimeValue runtimeValue_8 = new io.quarkus.runtime.RuntimeValue(io_quarkus_runtime_shutdown_ShutdownConfig_5);
        context.putValue("proxykey70" , ((io.quarkus.vertx.http.runtime.VertxHttpRecorder) (new io.quarkus.vertx.http.runtime.VertxHttpRecorder((io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig) io_quarkus_vertx_http_runtime_VertxHttpBuildTimeConfig_1, (io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig) io_quarkus_vertx_http_runtime_management_ManagementInterfaceBuildTimeConfig_2, runtimeValue_6, runtimeValue_7, runtimeValue_8))). createBodyHandler());
    }

    /**
     * Returns a new empty array on every call, and deploy passes it to deploy_0 as parameters.
     */
    public Object[] $quarkus$createArray() {
        return new Object[]{

        };
    }
}
