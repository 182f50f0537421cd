/*
 * Startup step that obtains an I/O thread detector from a VertxCoreRecorder and stores it under
 * proxykey28 in the StartupContext for later steps.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.core.runtime.VertxCoreRecorder;

public class VertxCoreProcessor$ioThreadDetector1463825589 implements StartupTask {

    public VertxCoreProcessor$ioThreadDetector1463825589() {
    }

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("VertxCoreProcessor.ioThreadDetector");

        final Object[] parameterValues = $quarkus$createArray();
        deploy_0(startupContext, parameterValues);
    }

    public void deploy_0(StartupContext startupContext, Object[] parameterValues) {
        RuntimeValue runtimeValue;
        RuntimeValue runtimeValue1;

        // Unlike the other VertxCoreProcessor steps, no config mappings are read: both holders are
        // created without a value, so detector() is called on a recorder that holds no
        // configuration.
        runtimeValue = new RuntimeValue();
        runtimeValue1 = new RuntimeValue();

        VertxCoreRecorder template;

        template = new VertxCoreRecorder(runtimeValue, runtimeValue1);

        final Object detector = template.detector();

        startupContext.putValue("proxykey28", detector);
    }

    public Object[] $quarkus$createArray() {
        Object[] objArray = new Object[0];
        return objArray;
    }

}
