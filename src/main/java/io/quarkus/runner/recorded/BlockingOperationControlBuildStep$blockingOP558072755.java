/*
 * Passes the blocking-operation control stored under proxykey28 to
 * BlockingOperationRecorder.control, wrapped in a one-element list; nothing is stored back.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.BlockingOperationRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.ArrayList;
import java.util.List;

public class BlockingOperationControlBuildStep$blockingOP558072755 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("BlockingOperationControlBuildStep.blockingOP");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        BlockingOperationRecorder blockingOperationRecorder = new BlockingOperationRecorder();
        // Sized for exactly one entry; a null stored value would still be added, since ArrayList
        // accepts null elements.
        List controls = new ArrayList(1);
        controls.add(startupContext.getValue("proxykey28"));
        blockingOperationRecorder.control((java.util.List)controls);
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
