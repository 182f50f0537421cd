/*
 * Sets up context propagation on the executor stored under proxykey54 and publishes a managed
 * executor built on that same executor under proxykey61. No config mapping is read, only the
 * executor and the shutdown context left by earlier tasks.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;

import java.util.concurrent.ExecutorService;

public class SmallRyeContextPropagationProcessor$build1909893707 implements StartupTask {

    public SmallRyeContextPropagationProcessor$build1909893707() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("SmallRyeContextPropagationProcessor.build");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final SmallRyeContextPropagationRecorder smallRyeContextPropagationRecorder = new SmallRyeContextPropagationRecorder();
        // configureRuntime is called before initializeManagedExecutor, and both read the same
        // executor from the context.
        smallRyeContextPropagationRecorder.configureRuntime(
                (ExecutorService) context
                        .getValue("proxykey54"),
                (ShutdownContext) context
                        .getValue("io.quarkus.runtime.ShutdownContext"));
        context.putValue("proxykey61", smallRyeContextPropagationRecorder.initializeManagedExecutor(
                (ExecutorService) context
                        .getValue("proxykey54")));
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
