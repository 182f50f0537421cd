/*
 * Builds the basic-authentication mechanism bean and stores it under proxykey39.
 * HttpSecurityRecorder needs two views of the quarkus.http prefix: the runtime mapping, passed
 * wrapped in a RuntimeValue, and the build-time mapping, passed directly after a cast. Both come
 * from ConfigProvider.getConfig(), read through different mapping interfaces.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.security.HttpSecurityRecorder;

public class HttpSecurityProcessor$initBasicAuth285971087 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("HttpSecurityProcessor.initBasicAuth");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        io.smallrye.config.SmallRyeConfig smallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object runtimeConfig = smallRyeConfig.getConfigMapping(io.quarkus.vertx.http.runtime.VertxHttpConfig.class, "quarkus.http");
        io.smallrye.config.SmallRyeConfig buildTimeSmallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object buildTimeConfig = buildTimeSmallRyeConfig.getConfigMapping(io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig.class, "quarkus.http");
        io.quarkus.runtime.RuntimeValue runtimeConfigValue = new io.quarkus.runtime.RuntimeValue(runtimeConfig);
        // Argument order matters: the runtime RuntimeValue goes first, then the cast build-time
        // mapping; a mapping of the wrong interface type would throw ClassCastException at the
        // cast.
        HttpSecurityRecorder httpSecurityRecorder = new HttpSecurityRecorder(runtimeConfigValue,((io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig) buildTimeConfig));
        startupContext.putValue("proxykey39", httpSecurityRecorder.basicAuthenticationMechanismBean());
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
