/*
 * Registers shutdown listeners. The quarkus.shutdown config mapping is wrapped in a RuntimeValue
 * for a ShutdownRecorder, and setListeners then receives a list of three listeners with false. The
 * first listener is a new ShutdownReadinessListener. The other two come from earlier tasks through
 * the startup context, so those keys must already be filled.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.runtime.shutdown.ShutdownRecorder;
import io.quarkus.smallrye.health.runtime.ShutdownReadinessListener;
import io.smallrye.config.SmallRyeConfig;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.microprofile.config.ConfigProvider;

public class ShutdownListenerBuildStep$setupShutdown1533204416 implements StartupTask {

    public ShutdownListenerBuildStep$setupShutdown1533204416() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ShutdownListenerBuildStep.setupShutdown");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ShutdownConfig shutdownConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ShutdownConfig.class, "quarkus.shutdown");
        final RuntimeValue shutdownRuntimeConfig = new RuntimeValue(shutdownConfig);
        final ShutdownRecorder shutdownRecorder = new ShutdownRecorder((RuntimeValue) shutdownRuntimeConfig);
        // The initial capacity of 3 matches the three listeners added below. The list order is the
        // order in which setListeners receives them.
        final ArrayList listeners = new ArrayList<>(3);
        ShutdownReadinessListener shutdownReadinessListener = new ShutdownReadinessListener();
        listeners.add(shutdownReadinessListener);
        listeners.add(context.getValue("proxykey75"));
        listeners.add(context.getValue("proxykey121"));
        shutdownRecorder.setListeners((List) listeners, false);
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
