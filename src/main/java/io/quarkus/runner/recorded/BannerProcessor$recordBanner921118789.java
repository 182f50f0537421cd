/*
 * Creates the banner supplier used by logging setup. The quarkus.banner config mapping is wrapped
 * in a RuntimeValue for BannerRecorder, and the supplier built from the fixed banner text is
 * stored under proxykey35, where the logging runtime-init task in this document reads it.
 */
package io.quarkus.runner.recorded;

import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

public class BannerProcessor$recordBanner921118789 implements StartupTask {

    @Override
    public void deploy(StartupContext startupContext) {
        startupContext.setCurrentBuildStepName("BannerProcessor.recordBanner");
        deploy_0(startupContext, $quarkus$createArray());
    }
    public void deploy_0(StartupContext startupContext, Object[] parameters) {
        io.smallrye.config.SmallRyeConfig smallRyeConfig = (io.smallrye.config.SmallRyeConfig) org.eclipse.microprofile.config.ConfigProvider.getConfig();
        Object config = smallRyeConfig.getConfigMapping(io.quarkus.runtime.BannerRuntimeConfig.class, "quarkus.banner");
        io.quarkus.runtime.RuntimeValue rv = new io.quarkus.runtime.RuntimeValue(config);
        // The literal is handed over unchanged, so changing the banner means editing this string,
        // including its escaped backslashes and newlines.
        startupContext.putValue("proxykey35", new io.quarkus.runtime.BannerRecorder(rv).provideBannerSupplier("       __       __                 _                 \n  ____/ /___   / /_   ___  ____   (_)__  __ ____ ___ \n / __  // _ \\ / __ \\ / _ \\/_  /  / // / / // __ `__ \\\n/ /_/ //  __// /_/ //  __/ / /_ / // /_/ // / / / / /\n\\__,_/ \\___//_.___/ \\___/ /___//_/ \\__,_//_/ /_/ /_/ \n                                                     \n\n\n                            Powered by Quarkus 3.27.1\n"));
        return;
    }

    public Object[] $quarkus$createArray() {
        return new Object[0];
    }

}
