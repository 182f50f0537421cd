/*
 * Hands the executor stored under proxykey54 to ArcRecorder.initExecutor and stores nothing back;
 * the Mutiny task in this document reads the same key.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ArcProcessor$setupExecutor1831044820 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ArcProcessor.setupExecutor");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        ArcRecorder arcRecorder = new ArcRecorder();
        // A non-null stored value of another type makes this cast throw ClassCastException.
        arcRecorder.initExecutor((java.util.concurrent.ExecutorService)startupContext.getValue("proxykey54"));
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
