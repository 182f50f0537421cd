/*
 * Configures Mutiny with three values: the executor stored under proxykey54, the shared
 * ShutdownContext, and the context handler stored under proxykey44. Nothing is stored back.
 */
package io.quarkus.runner.recorded;

import io.quarkus.mutiny.runtime.MutinyInfrastructure;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class MutinyProcessor$runtimeInit866247078 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("MutinyProcessor.runtimeInit");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        MutinyInfrastructure mutinyInfrastructure = new MutinyInfrastructure();
        // The proxykey54 value is cast to ScheduledExecutorService here but only to
        // ExecutorService by the Arc executor task, so the stored object must satisfy the more
        // specific type.
        mutinyInfrastructure.configureMutinyInfrastructure((java.util.concurrent.ScheduledExecutorService)startupContext.getValue("proxykey54"), (io.quarkus.runtime.ShutdownContext)startupContext.getValue("io.quarkus.runtime.ShutdownContext"), (org.jboss.threads.ContextHandler)startupContext.getValue("proxykey44"));
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
