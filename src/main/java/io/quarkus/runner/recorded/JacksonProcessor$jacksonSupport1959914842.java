/*
 * Obtains a supplier from JacksonSupportRecorder, passing an empty Optional, and stores it under
 * proxykey79 for later startup steps. It reads nothing from the startup context.
 */
package io.quarkus.runner.recorded;

import io.quarkus.jackson.runtime.JacksonSupportRecorder;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.Optional;

public class JacksonProcessor$jacksonSupport1959914842 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("JacksonProcessor.jacksonSupport");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        JacksonSupportRecorder jacksonSupportRecorder = new JacksonSupportRecorder();
        // A raw empty Optional, so the recorder receives no value for this argument.
        Optional emptyOptional = Optional.empty();
        startupContext.putValue("proxykey79", jacksonSupportRecorder.supplier(emptyOptional));
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
