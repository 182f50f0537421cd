/*
 * Sets up runtime logging once the formatter and banner values exist. It reads the build-time and
 * runtime log mappings under quarkus.log and the console mapping under quarkus.console, then
 * builds LoggingSetupRecorder from them. It gathers the values the JSON formatter tasks stored
 * under proxykey31, 23, 46 and 21, plus the banner supplier under proxykey35, and calls
 * initializeLogging, storing the result under proxykey75. All five of those producer tasks must
 * have run first.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.logging.DiscoveredLogComponents;
import io.quarkus.runtime.logging.LoggingSetupRecorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoggingResourceProcessor$setupLoggingRuntimeInit1072790680 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("LoggingResourceProcessor.setupLoggingRuntimeInit");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        io.smallrye.config.SmallRyeConfig buildTimeSmallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object logBuildTimeConfig = buildTimeSmallRyeConfig.getConfigMapping(io.quarkus.runtime.logging.LogBuildTimeConfig.class, "quarkus.log");
        io.smallrye.config.SmallRyeConfig runtimeSmallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object logRuntimeConfig = runtimeSmallRyeConfig.getConfigMapping(io.quarkus.runtime.logging.LogRuntimeConfig.class, "quarkus.log");
        io.smallrye.config.SmallRyeConfig consoleSmallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object consoleRuntimeConfig = consoleSmallRyeConfig.getConfigMapping(io.quarkus.runtime.console.ConsoleRuntimeConfig.class, "quarkus.console");
        io.quarkus.runtime.RuntimeValue logRuntimeConfigValue = new io.quarkus.runtime.RuntimeValue(logRuntimeConfig);
        io.quarkus.runtime.RuntimeValue consoleRuntimeConfigValue = new io.quarkus.runtime.RuntimeValue(consoleRuntimeConfig);
        // Only the build-time mapping is passed directly; the two runtime mappings go in as
        // RuntimeValue wrappers.
        LoggingSetupRecorder loggingSetupRecorder = new LoggingSetupRecorder(((io.quarkus.runtime.logging.LogBuildTimeConfig) logBuildTimeConfig),logRuntimeConfigValue,consoleRuntimeConfigValue);
        DiscoveredLogComponents discoveredLogComponents = new DiscoveredLogComponents();
        // An empty name-to-filter map, so no filter classes are supplied.
        discoveredLogComponents.setNameToFilterClass(Collections.emptyMap());
        // This map and the two handler lists below start empty, and nothing is added to them
        // before initializeLogging.
        Map namedCategoryMinLevels = new LinkedHashMap();
        List possibleNamedHandlers = new ArrayList();
        List serviceProvidedConsoleHandlers = new ArrayList();
        // Each formatter list holds exactly one entry, taken from the key its JSON formatter task
        // wrote.
        List consoleFormatterList = new ArrayList(1);
        consoleFormatterList.add(startupContext.getValue("proxykey31"));
        List fileFormatterList = new ArrayList(1);
        fileFormatterList.add(startupContext.getValue("proxykey23"));
        List syslogFormatterList = new ArrayList(1);
        syslogFormatterList.add(startupContext.getValue("proxykey46"));
        List socketFormatterList = new ArrayList(1);
        socketFormatterList.add(startupContext.getValue("proxykey21"));
        // Kept as Object here and cast to RuntimeValue only at the call, so a stored value of
        // another type fails there.
        Object bannerSupplier = startupContext.getValue("proxykey35");
        // valueOf with this literal resolves to LaunchMode.NORMAL; a misspelt name would throw
        // IllegalArgumentException.
        LaunchMode launchMode = LaunchMode.valueOf("NORMAL");
        startupContext.putValue("proxykey75", loggingSetupRecorder.initializeLogging(discoveredLogComponents,namedCategoryMinLevels,false,null,possibleNamedHandlers,serviceProvidedConsoleHandlers,consoleFormatterList,fileFormatterList,syslogFormatterList,socketFormatterList,(RuntimeValue) bannerSupplier,launchMode,true));
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
