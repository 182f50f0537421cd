/*
 * Calls ResteasyInjectorFactoryRecorder.setup and stores its result under proxykey112 for later
 * startup steps; it reads nothing from the context.
 */
package io.quarkus.runner.recorded;

import io.quarkus.resteasy.common.runtime.ResteasyInjectorFactoryRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class ResteasyCommonProcessor$setupResteasyInjection131820800 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ResteasyCommonProcessor.setupResteasyInjection");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        ResteasyInjectorFactoryRecorder resteasyInjectorFactoryRecorder = new ResteasyInjectorFactoryRecorder();
        startupContext.putValue("proxykey112", resteasyInjectorFactoryRecorder.setup());
    }

    /**
     * Always returns an empty array, so deploy_0 gets no parameters and would have to take any
     * inputs from the startup context.
     */
    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
