/*
 * Starts static resource serving. The HTTP build-time and runtime config mappings are loaded, a
 * StaticResourcesRecorder is built from them, and its start method receives a fixed set of known
 * resource paths. Whatever start returns is stored in the startup context under proxykey114 for a
 * later task to read. The paths are kept in a HashSet, so their insertion order carries no meaning
 * and a repeated path would collapse into one entry.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.vertx.http.runtime.StaticResourcesRecorder;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.smallrye.config.SmallRyeConfig;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.microprofile.config.ConfigProvider;

public class StaticResourcesProcessor$runtimeInit1742689569 implements StartupTask {

    public StaticResourcesProcessor$runtimeInit1742689569() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("StaticResourcesProcessor.runtimeInit");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final VertxHttpBuildTimeConfig httpBuildTimeConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxHttpBuildTimeConfig.class, "quarkus.http");
        final VertxHttpConfig httpConfig = ((SmallRyeConfig) ConfigProvider.getConfig())
                .getConfigMapping(VertxHttpConfig.class, "quarkus.http");
        final RuntimeValue httpRuntimeConfig = new RuntimeValue(httpConfig);
        final StaticResourcesRecorder staticResourcesRecorder = new StaticResourcesRecorder(
                (VertxHttpBuildTimeConfig) httpBuildTimeConfig,
                (RuntimeValue) httpRuntimeConfig);
        // Fifteen entries cover the libtruffleattach tree for five platform and architecture pairs
        // (darwin amd64 and aarch64, linux amd64 and aarch64, windows amd64). Each pair gets a
        // binary, a files entry and a sha256 entry.
        final HashSet knownPaths = new HashSet<>();
        knownPaths.add("/engine/libtruffleattach/darwin/amd64/bin/libtruffleattach.dylib");
        knownPaths.add("/engine/libtruffleattach/linux/amd64/bin/libtruffleattach.so");
        knownPaths.add("/engine/libtruffleattach/linux/amd64/files");
        knownPaths.add("/engine/libtruffleattach/windows/amd64/bin/truffleattach.dll");
        knownPaths.add("/engine/libtruffleattach/windows/amd64/files");
        knownPaths.add("/engine/libtruffleattach/linux/aarch64/sha256");
        knownPaths.add("/engine/libtruffleattach/darwin/aarch64/bin/libtruffleattach.dylib");
        knownPaths.add("/engine/libtruffleattach/darwin/amd64/sha256");
        knownPaths.add("/engine/libtruffleattach/linux/aarch64/files");
        knownPaths.add("/engine/libtruffleattach/darwin/aarch64/files");
        knownPaths.add("/engine/libtruffleattach/darwin/aarch64/sha256");
        knownPaths.add("/engine/libtruffleattach/darwin/amd64/files");
        knownPaths.add("/engine/libtruffleattach/linux/amd64/sha256");
        knownPaths.add("/engine/libtruffleattach/windows/amd64/sha256");
        knownPaths.add("/engine/libtruffleattach/linux/aarch64/bin/libtruffleattach.so");
        // The cast to Set<String> is unchecked, because the set was built as a raw HashSet.
        context.putValue("proxykey114", staticResourcesRecorder.start((Set<String>) knownPaths));
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
