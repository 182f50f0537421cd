package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.smallrye.config.SmallRyeConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.microprofile.config.ConfigProvider;

public class VertxCoreProcessor$createVertxContextHandlers911410617 implements StartupTask {

    public VertxCoreProcessor$createVertxContextHandlers911410617() {
    }

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxCoreProcessor.createVertxContextHandlers");

        final Object[] parameterValues = $quarkus$createArray();
        deploy_0(startupContext, parameterValues);
    }

    public void deploy_0(StartupContext startupContext, Object[] parameterValues) {
        Object bytecodeInheritance = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxConfiguration.class, "quarkus.vertx");

        Object bytecodeInheritance1 = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ThreadPoolConfig.class, "quarkus.thread-pool");

        RuntimeValue runtimeValue;
        RuntimeValue runtimeValue1;

        runtimeValue = new RuntimeValue(bytecodeInheritance);
        runtimeValue1 = new RuntimeValue(bytecodeInheritance1);

        VertxCoreRecorder template;

        template = new VertxCoreRecorder(runtimeValue, runtimeValue1);

        final List bytecodeInheritance2 = new ArrayList(1);
        final Object bytecodeInheritance3 = startupContext.getValue("proxykey12");

        bytecodeInheritance2.add(bytecodeInheritance3);
        final Object bytecodeInheritance4 = template.executionContextHandler(bytecodeInheritance2);

        startupContext.putValue("proxykey44", bytecodeInheritance4);
    }

    public Object[] $quarkus$createArray() {
        Object[] objArray = new Object[0];
        return objArray;
    }

}
