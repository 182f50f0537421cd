/*
 * Registers statically initialized synthetic beans with ArC. Two earlier context values are
 * wrapped with createFunction and each result is stored under a new key. A map from bean
 * identifiers to those results, plus an empty map, is then passed to initStaticSupplierBeans.
 */
package io.quarkus.runner.recorded;

import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class SyntheticBeansProcessor$initStatic1190120725 implements StartupTask {

    public SyntheticBeansProcessor$initStatic1190120725() {
    }

    @Override
    public void deploy(StartupContext context) {
        context.setCurrentBuildStepName("SyntheticBeansProcessor.initStatic");
        deploy_0(context, $quarkus$createArray());
    }

    public void deploy_0(StartupContext context, Object[] parameters) {

        final ArcRecorder arcRecorder = new ArcRecorder();
        context.putValue("proxykey89", arcRecorder
                .createFunction((RuntimeValue) context.getValue("proxykey73")));
        context.putValue("proxykey91",
                arcRecorder.createFunction((Supplier) context.getValue("proxykey79")));
        // The map values are read back from the context keys written just above, so both putValue
        // calls must stay before this point.
        final HashMap functions = new HashMap<>();
        functions.put("java_lang_Object_25204435b0ee64bbb251581924d36f7be6de1024",
                context.getValue("proxykey89"));
        functions.put("io_quarkus_jackson_runtime_JacksonSupport_56c398dc3fd5ab91aef6017dac718758e82b45da",
                context.getValue("proxykey91"));
        arcRecorder.initStaticSupplierBeans((Map) functions, (Map) new HashMap<>());
    }

    public Object[] $quarkus$createArray() {
        return new Object[] {};
    }
}
