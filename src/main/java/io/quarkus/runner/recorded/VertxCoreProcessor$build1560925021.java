/*
 * Startup step that configures Vert.x for the normal launch mode and shares the results with later
 * steps. It reads the quarkus.vertx and quarkus.thread-pool config mappings, wraps each in a
 * RuntimeValue and builds a VertxCoreRecorder from them. The recorder's configureVertx result and
 * its main and boss suppliers go into the shared StartupContext under three keys. The
 * ShutdownContext and the executor under proxykey54 are read from that same context, so the steps
 * that store them must deploy before this one.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.smallrye.config.SmallRyeConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxCoreProcessor$build1560925021 implements StartupTask {

    public VertxCoreProcessor$build1560925021() {
    }

    @Override
    public void deploy(StartupContext startupContext) {
        // Set first so the context names this step while the calls below run.
        startupContext.setCurrentBuildStepName("VertxCoreProcessor.build");

        final Object[] parameterValues = $quarkus$createArray();
        deploy_0(startupContext, parameterValues);
    }

    public void deploy_0(StartupContext startupContext, Object[] parameterValues) {
        // The cast assumes the active config is a SmallRyeConfig; any other implementation throws
        // ClassCastException here.
        Object vertxConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxConfiguration.class, "quarkus.vertx");

        Object threadPoolConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ThreadPoolConfig.class, "quarkus.thread-pool");

        RuntimeValue runtimeValue;
        RuntimeValue runtimeValue1;

        runtimeValue = new RuntimeValue(vertxConfig);
        runtimeValue1 = new RuntimeValue(threadPoolConfig);

        VertxCoreRecorder template;

        template = new VertxCoreRecorder(runtimeValue, runtimeValue1);

        // Left empty, so configureVertx receives no option customizers from this step.
        final List vertxOptionsCustomizers = new ArrayList();
        final Object vertxSupplier = template.configureVertx(
                LaunchMode.valueOf("NORMAL"),
                (ShutdownContext) startupContext.getValue("io.quarkus.runtime.ShutdownContext"),
                vertxOptionsCustomizers,
                (ExecutorService) startupContext.getValue("proxykey54"));

        // Stored before the main and boss suppliers are requested; all three come from the same
        // recorder instance.
        startupContext.putValue("proxykey59", vertxSupplier);
        final Object mainSupplier = template.mainSupplier();

        startupContext.putValue("proxykey62", mainSupplier);
        final Object bossSupplier = template.bossSupplier();

        startupContext.putValue("proxykey63", bossSupplier);
    }

    public Object[] $quarkus$createArray() {
        Object[] objArray = new Object[0];
        return objArray;
    }

}
