/*
 * Reads the container that the initializeContainer task stored under proxykey104 and passes it,
 * with an empty listener list, to ArcRecorder.initBeanContainer; the result is stored under
 * proxykey106. This task depends on that earlier task having already stored the container.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.ArrayList;
import java.util.List;

public class ArcProcessor$notifyBeanContainerListeners1304312071 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("ArcProcessor.notifyBeanContainerListeners");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        ArcRecorder arcRecorder = new ArcRecorder();
        // Nothing is ever added, so initBeanContainer receives no listeners.
        List listeners = new ArrayList();
        try {
        Object result = arcRecorder.initBeanContainer((io.quarkus.arc.ArcContainer)startupContext.getValue("proxykey104"), listeners);
        startupContext.putValue("proxykey106", result);
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
