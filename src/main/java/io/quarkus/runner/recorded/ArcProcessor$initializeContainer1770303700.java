/*
 * Builds the Arc container at startup. The shared ShutdownContext and the RuntimeValue stored
 * under proxykey48 go to ArcRecorder.initContainer, and the returned container is stored under
 * proxykey104. The bean-container-listener task in this document reads that key back, so this task
 * must run before it.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ArcProcessor$initializeContainer1770303700 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ArcProcessor.initializeContainer");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        ArcRecorder arcRecorder = new ArcRecorder();
        io.quarkus.runtime.ShutdownContext shutdownContext = (io.quarkus.runtime.ShutdownContext)startupContext.getValue("io.quarkus.runtime.ShutdownContext");
        io.quarkus.runtime.RuntimeValue currentContextFactory = (io.quarkus.runtime.RuntimeValue)startupContext.getValue("proxykey48");
        try {
        // Any checked exception from initContainer is rethrown wrapped in a RuntimeException, so a
        // failure here aborts the whole deploy call.
        Object result = arcRecorder.initContainer(shutdownContext, currentContextFactory, false);
        startupContext.putValue("proxykey104", result);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
