/*
 * Publishes the default authentication failure handler of a RESTEasy standalone recorder into the
 * startup context under proxykey10, where later tasks can read it. The recorder is built from the
 * quarkus.resteasy.vertx and quarkus.http build-time config mappings. deploy records the current
 * build step name, then delegates to deploy_0 with an empty parameter array.
 */
package io.quarkus.runner.recorded;

import io.quarkus.resteasy.runtime.ResteasyVertxConfig;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.smallrye.config.SmallRyeConfig;

import org.eclipse.microprofile.config.ConfigProvider;

public class ResteasyStandaloneBuildStep$addDefaultAuthFailureHandler334719971 implements StartupTask {

    public ResteasyStandaloneBuildStep$addDefaultAuthFailureHandler334719971() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("ResteasyStandaloneBuildStep.addDefaultAuthFailureHandler");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ResteasyVertxConfig resteasyVertxConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(ResteasyVertxConfig.class, "quarkus.resteasy.vertx");
        final VertxHttpBuildTimeConfig httpBuildTimeConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxHttpBuildTimeConfig.class, "quarkus.http");
        // The recorder gets an empty RuntimeValue here, unlike the boot task, which wraps the HTTP
        // runtime config. Only the failure handler is asked of it.
        final RuntimeValue httpRuntimeConfig = new RuntimeValue();
        final ResteasyStandaloneRecorder resteasyStandaloneRecorder = new ResteasyStandaloneRecorder(
                (ResteasyVertxConfig) resteasyVertxConfig,
                (VertxHttpBuildTimeConfig) httpBuildTimeConfig,
                (RuntimeValue) httpRuntimeConfig);
        context.putValue("proxykey10", resteasyStandaloneRecorder.defaultAuthFailureHandler());
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
