/*
 * Startup step that asks a VertxCoreRecorder, built on the quarkus.vertx and quarkus.thread-pool
 * config mappings, to calculate the event-loop thread count. The result is stored under proxykey6
 * in the StartupContext; deploy returns nothing, so that key is the only way the count reaches
 * other steps.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxCoreProcessor$eventLoopCount141325562 implements StartupTask {

    public VertxCoreProcessor$eventLoopCount141325562() {
    }

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxCoreProcessor.eventLoopCount");

        final Object[] parameterValues = $quarkus$createArray();
        deploy_0(startupContext, parameterValues);
    }

    public void deploy_0(StartupContext startupContext, Object[] parameterValues) {
        Object vertxConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxConfiguration.class, "quarkus.vertx");

        Object threadPoolConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ThreadPoolConfig.class, "quarkus.thread-pool");

        RuntimeValue runtimeValue;
        RuntimeValue runtimeValue1;

        // The recorder constructor takes the Vert.x holder first and the thread-pool holder
        // second, so swapping these would hand it the wrong mapping.
        runtimeValue = new RuntimeValue(vertxConfig);
        runtimeValue1 = new RuntimeValue(threadPoolConfig);

        VertxCoreRecorder template;

        template = new VertxCoreRecorder(runtimeValue, runtimeValue1);

        // Held as Object, so the count is stored without unboxing or a type check.
        final Object eventLoopThreads = template.calculateEventLoopThreads();

        startupContext.putValue("proxykey6", eventLoopThreads);
    }

    public Object[] $quarkus$createArray() {
        Object[] objArray = new Object[0];
        return objArray;
    }

}
