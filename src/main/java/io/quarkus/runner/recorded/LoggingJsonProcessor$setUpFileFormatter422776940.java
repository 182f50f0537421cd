/*
 * Builds the file JSON log formatter. The quarkus.log prefix is read as the JsonLogConfig mapping
 * and wrapped in a RuntimeValue for LoggingJsonRecorder, and the result of
 * initializeFileJsonLogging is stored under proxykey23. The logging runtime-init task reads that
 * key into its file formatter list, so this task has to run before it.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class LoggingJsonProcessor$setUpFileFormatter422776940 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("LoggingJsonProcessor.setUpFileFormatter");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        io.smallrye.config.SmallRyeConfig smallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object config = smallRyeConfig.getConfigMapping(io.quarkus.logging.json.runtime.JsonLogConfig.class, "quarkus.log");
        io.quarkus.runtime.RuntimeValue rv = new io.quarkus.runtime.RuntimeValue(config);
        startupContext.putValue("proxykey23", new io.quarkus.logging.json.runtime.LoggingJsonRecorder(rv).initializeFileJsonLogging());
        return;
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
