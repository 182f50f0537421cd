/*
 * Builds the CORS handler from the runtime quarkus.http mapping and stores it under proxykey33 in
 * the startup context. The finalizeRouter task later reads that key and wraps the handler in a
 * filter with priority 300. deploy records the step name, then deploy_0 does the work.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupTask;

public class VertxHttpProcessor$cors1355075351 implements StartupTask {

    @Override
    public void deploy(io.quarkus.runtime.StartupContext context) {
        context.setCurrentBuildStepName("VertxHttpProcessor.cors");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(io.quarkus.runtime.StartupContext context, Object[] parameters) {
        Object io_quarkus_vertx_http_runtime_VertxHttpConfig_1 = ((io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig())
                .getConfigMapping(io.quarkus.vertx.http.runtime.VertxHttpConfig.class, "quarkus.http");
        // The recorder receives the config wrapped in a RuntimeValue rather than the bare mapping.
        io.quarkus.runtime.RuntimeValue runtimeValue_2 = new io.quarkus.runtime.RuntimeValue(io_quarkus_vertx_http_runtime_VertxHttpConfig_1);
        context.putValue("proxykey33" , ((io.quarkus.vertx.http.runtime.cors.CORSRecorder) (new io.quarkus.vertx.http.runtime.cors.CORSRecorder(runtimeValue_2))). corsHandler());
    }

    public Object[] $quarkus$createArray() {
        return new Object[]{

        };
    }
}
