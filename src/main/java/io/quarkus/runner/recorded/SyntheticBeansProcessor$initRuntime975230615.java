/*
 * Registers runtime-initialized synthetic beans with ArC. Each source value that earlier tasks
 * left in the startup context goes through createFunction, and each result is stored under a new
 * key. A map from string bean identifiers to all eleven of those results is then built and passed,
 * with an empty second map, to initRuntimeSupplierBeans. Every lookup of an earlier key depends on
 * the task that stores it having already run.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SyntheticBeansProcessor$initRuntime975230615 implements StartupTask {

    public SyntheticBeansProcessor$initRuntime975230615() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("SyntheticBeansProcessor.initRuntime");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ArcRecorder arcRecorder = new ArcRecorder();
        // The raw command-line args entry is wrapped like the other sources. Its result is later
        // mapped under the java_lang_Object identifier.
        context.putValue("proxykey88", arcRecorder
                .createFunction((Supplier) context
                        .getValue("io.quarkus.runtime.StartupContext.raw-command-line-args")));
        context.putValue("proxykey90",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey39")));
        context.putValue("proxykey92",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey57")));
        context.putValue("proxykey93",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey59")));
        context.putValue("proxykey94",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey61")));
        context.putValue("proxykey95",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey63")));
        context.putValue("proxykey96",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey62")));
        // The executor stored under proxykey54 by the thread pool task is passed as Object, while
        // the neighbouring sources are cast to Supplier or RuntimeValue.
        context.putValue("proxykey97",
                arcRecorder.createFunction((Object) context.getValue("proxykey54")));
        context.putValue("proxykey98",
                arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey67")));
        context.putValue("proxykey99",
                arcRecorder.createFunction((RuntimeValue) context.getValue("proxykey68")));
        context.putValue("proxykey100", arcRecorder
                .createFunction((Supplier) context.getValue("proxykey85")));
        // Each key joins a type name with a hex suffix. Each value is one of the function objects
        // stored above, read back from the context rather than kept in a local, so the putValue
        // calls must come first.
        final HashMap functions = new HashMap<>();
        functions.put("io_quarkus_vertx_http_runtime_security_BasicAuthenticationMechanism_5d8cd432eb19b071245394468a24fceab684333e",
                context.getValue("proxykey90"));
        functions.put("io_smallrye_context_SmallRyeManagedExecutor_c8a6ee336643116a9fee059a268fd28fbb8024a8",
                context.getValue("proxykey94"));
        functions.put("io_netty_channel_EventLoopGroup_06abb04b8d3bf6733527a55687d18606021e7fd3",
                context.getValue("proxykey95"));
        functions.put("io_netty_channel_EventLoopGroup_67c518110073b27accf75cf9340a9d4b218043d8",
                context.getValue("proxykey96"));
        functions.put("io_quarkus_tls_TlsConfigurationRegistry_c3690e7f4866a79befda78c4c24a5b11fe6d5e3a",
                context.getValue("proxykey100"));
        functions.put("java_lang_Object_b49eef409da9bd88621c260e1a58c4aaaa2f771a",
                context.getValue("proxykey88"));
        functions.put("java_util_concurrent_ScheduledExecutorService_1b99e1c346b34659814e428c17b35c11784b2a51",
                context.getValue("proxykey97"));
        functions.put("io_vertx_ext_web_Router_c4b5b978284772a5145c279f1fc79bbfdf406675",
                context.getValue("proxykey98"));
        functions.put("java_util_concurrent_ExecutorService_5c890da2586422cd5c2dcc05d69bab75eda938b4",
                context.getValue("proxykey92"));
        functions.put("io_vertx_mutiny_ext_web_Router_699a59409fb0af34fca1a238b17f88f025b00790",
                context.getValue("proxykey99"));
        functions.put("io_vertx_core_Vertx_74affa450965de1cd6a7217ce7ce0dbad2c16185",
                context.getValue("proxykey93"));
        // Registration happens only once all eleven entries are in the map. The second argument is
        // a fresh empty map.
        arcRecorder.initRuntimeSupplierBeans((Map) functions, (Map) new HashMap<>());
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
