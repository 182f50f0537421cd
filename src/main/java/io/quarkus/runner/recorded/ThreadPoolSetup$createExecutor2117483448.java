/*
 * Creates the main executor. The quarkus.thread-pool config mapping is wrapped in a RuntimeValue
 * for an ExecutorRecorder, and the result of setupRunTime is stored under proxykey54. The
 * RESTEasy, context propagation and synthetic bean tasks all read that key, so this task must run
 * before them.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.ExecutorRecorder;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.concurrent.ThreadFactory;

import org.eclipse.microprofile.config.ConfigProvider;
import org.jboss.threads.ContextHandler;

public class ThreadPoolSetup$createExecutor2117483448 implements StartupTask {

    public ThreadPoolSetup$createExecutor2117483448() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ThreadPoolSetup.createExecutor");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ThreadPoolConfig threadPoolConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ThreadPoolConfig.class, "quarkus.thread-pool");
        final RuntimeValue threadPoolRuntimeConfig = new RuntimeValue(threadPoolConfig);
        final ExecutorRecorder executorRecorder = new ExecutorRecorder((RuntimeValue) threadPoolRuntimeConfig);
        // setupRunTime receives the shutdown context, the NORMAL launch mode resolved from its
        // name by valueOf, and a thread factory and context handler stored by earlier tasks.
        context.putValue("proxykey54", executorRecorder.setupRunTime(
                (ShutdownContext) context
                        .getValue("io.quarkus.runtime.ShutdownContext"),
                LaunchMode.valueOf("NORMAL"),
                (ThreadFactory) context.getValue("proxykey40"),
                (ContextHandler) context.getValue("proxykey44")));
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
