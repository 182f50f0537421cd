/*
 * Starts the Debezium Server application. doStart builds the configuration, installs it globally,
 * creates a StartupContext and runs deploy. If deploy fails, the context is closed and the error
 * is rethrown. deploy runs startup tasks in fixed batches, with direct recorder calls in between
 * that read values earlier tasks left in the context and put new ones under string keys for later
 * tasks. The order therefore carries meaning: HTTP routing and the REST resource are set up before
 * the socket opens last. doStop closes the same context, which runs the shutdown work registered
 * during deploy.
 */
package io.quarkus.runner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Supplier;

import org.eclipse.microprofile.context.spi.ContextManagerExtension;
import org.eclipse.microprofile.context.spi.ThreadContextProvider;
import org.jboss.resteasy.core.ResteasyDeploymentImpl;
import org.jboss.resteasy.spi.InjectorFactory;

import io.debezium.server.DebeziumServerConfig;
import io.debezium.server.rest.signal.SignalResource;
import io.quarkus.bootstrap.runner.Timing;
import io.quarkus.resteasy.runtime.ResteasyVertxConfig;
import io.quarkus.resteasy.runtime.standalone.ResteasyStandaloneRecorder;
import io.quarkus.runner.recorded.*;
import io.quarkus.runtime.Application;
import io.quarkus.runtime.BannerRuntimeConfig;
import io.quarkus.runtime.LaunchMode;
import io.quarkus.runtime.LiveReloadConfig;
import io.quarkus.runtime.RuntimeValue;
import io.quarkus.runtime.ShutdownContext;
import io.quarkus.runtime.StartupContext;
import io.quarkus.runtime.StartupTask;
import io.quarkus.runtime.ThreadPoolConfig;
import io.quarkus.runtime.configuration.ConfigUtils;
import io.quarkus.runtime.configuration.QuarkusConfigFactory;
import io.quarkus.runtime.console.ConsoleRuntimeConfig;
import io.quarkus.runtime.logging.LogBuildTimeConfig;
import io.quarkus.runtime.logging.LogRuntimeConfig;
import io.quarkus.runtime.shutdown.ShutdownConfig;
import io.quarkus.arc.runtime.ArcRecorder;
import io.quarkus.logging.json.runtime.JsonLogConfig;
import io.quarkus.smallrye.context.runtime.SmallRyeContextPropagationRecorder;
import io.quarkus.tls.runtime.config.TlsConfig;
import io.quarkus.vertx.core.runtime.config.VertxConfiguration;
import io.quarkus.vertx.http.runtime.VertxHttpBuildTimeConfig;
import io.quarkus.vertx.http.runtime.VertxHttpConfig;
import io.quarkus.vertx.http.runtime.management.ManagementConfig;
import io.quarkus.vertx.http.runtime.management.ManagementInterfaceBuildTimeConfig;
import io.quarkus.vertx.runtime.VertxEventBusConsumerRecorder;
import io.quarkus.virtual.threads.VirtualThreadsConfig;
import io.quarkus.virtual.threads.VirtualThreadsRecorder;
import io.smallrye.config.PropertiesConfigSourceLoader;
import io.smallrye.config.SmallRyeConfig;

/*
 * The application Quarkus' build generates: runs the recorded start-up steps in order, with the steps whose
 * values no recorded step puts.
 */
public class ApplicationImpl extends Application {
    /**
     * Static so that doStop can reach the context doStart created. doStop relies on doStart having
     * set it first.
     */
    static StartupContext STARTUP_CONTEXT;

    public ApplicationImpl() {
        super(false);
    }

    protected void doStart(String[] args) {
        Timing.staticInitStarted(false);
        Timing.mainStarted();
        SmallRyeConfig config = config();
        // Installed before deploy so that any task reading the global configuration sees this
        // instance.
        QuarkusConfigFactory.setConfig(config);
        StartupContext context = new StartupContext();
        STARTUP_CONTEXT = context;
        context.setCommandLineArguments(args);
        // Taken from the new context rather than created here. It is later handed to
        // handleLifecycleEvents, so work registered on it runs when the context is closed.
        ShutdownContext shutdown = (ShutdownContext) context.getValue(ShutdownContext.class.getName());
        try {
            deploy(context, shutdown, config);
        } catch (Throwable e) {
            // Closing runs the shutdown work of whatever had started before the failure. The
            // rethrow compiles without a throws clause because deploy declares no checked
            // exception, so e can only be unchecked.
            context.close();
            throw e;
        }
        Timing.printStartupTime(getName(), "1.0.0-SNAPSHOT", "3.27.1",
                "cdi, resteasy, resteasy-jackson, smallrye-context-propagation, smallrye-health, vertx", List.of("prod"), false,
                false);
    }

    private static void deploy(StartupContext context, ShutdownContext shutdown, SmallRyeConfig config) {

        // Each task runs against the shared context in the order given. The five tasks here make
        // up the first, static-initialisation batch.
        run(context, new ResteasyCommonProcessor$setupResteasyInjection131820800(),
                new JacksonProcessor$jacksonSupport1959914842(),
                new VertxCoreProcessor$ioThreadDetector1463825589(),
                new BlockingOperationControlBuildStep$blockingOP558072755(),
                new SyntheticBeansProcessor$initStatic1190120725());
        // Values are put between batches so that the tasks run afterwards can read them by key.
        // Moving a put below a task that reads its key would leave that task without the value.
        context.putValue("proxykey48", new VertxEventBusConsumerRecorder().currentContextFactory());
        run(context, new ArcProcessor$initializeContainer1770303700(),
                new ArcProcessor$notifyBeanContainerListeners1304312071());

        ResteasyDeploymentImpl deployment = new ResteasyDeploymentImpl();
        // Reads the injector factory an earlier task stored under "proxykey112". If that key were
        // absent, getValue on null would throw NullPointerException here.
        deployment.setInjectorFactory((InjectorFactory) ((RuntimeValue) context.getValue("proxykey112")).getValue());
        // SignalResource is the only resource class registered; staticInit mounts it under the
        // /api root path.
        deployment.getActualResourceClasses().add(SignalResource.class);
        new ResteasyStandaloneRecorder(config.getConfigMapping(ResteasyVertxConfig.class),
                config.getConfigMapping(VertxHttpBuildTimeConfig.class), new RuntimeValue<>())
                .staticInit(deployment, "/api");
        List<ThreadContextProvider> providers = new ArrayList<>();
        // ServiceLoader finds every ThreadContextProvider and ContextManagerExtension registered
        // on the class path, and both lists are passed to context propagation's static init.
        ServiceLoader.load(ThreadContextProvider.class).forEach(providers::add);
        List<ContextManagerExtension> extensions = new ArrayList<>();
        ServiceLoader.load(ContextManagerExtension.class).forEach(extensions::add);
        new SmallRyeContextPropagationRecorder().configureStaticInit(providers, extensions);

        // Runtime-initialisation batch covering the Vert.x event loops and thread factory, the
        // JSON log formatters, logging, the executor, Mutiny and context propagation. Vert.x
        // itself is built last.
        run(context, new VertxCoreProcessor$eventLoopCount141325562(),
                new VertxCoreProcessor$createVertxThreadFactory1036986175(),
                new VertxCoreProcessor$dontPropagateCdiContext731300267(),
                new VertxCoreProcessor$createVertxContextHandlers911410617(),
                new LoggingJsonProcessor$setUpConsoleFormatter1902619606(),
                new LoggingJsonProcessor$setUpFileFormatter422776940(),
                new LoggingJsonProcessor$setUpSocketFormatter280384652(),
                new LoggingJsonProcessor$setUpSyslogFormatter94478860(),
                new BannerProcessor$recordBanner921118789(),
                new LoggingResourceProcessor$setupLoggingRuntimeInit1072790680(),
                new ThreadPoolSetup$createExecutor2117483448(),
                new ArcProcessor$setupExecutor1831044820(),
                new MutinyProcessor$runtimeInit866247078(),
                new SmallRyeContextPropagationProcessor$build1909893707(),
                new VertxCoreProcessor$build1560925021());
        // Depends on the supplier stored under "proxykey59" by one of the tasks above. The result
        // goes under "proxykey82" for the HTTP batch.
        context.putValue("proxykey82", new VertxEventBusConsumerRecorder().forceStart((Supplier) context.getValue("proxykey59")));
        context.putValue("proxykey57", new VirtualThreadsRecorder(config.getConfigMapping(VirtualThreadsConfig.class))
                .getCurrentSupplier());
        // HTTP batch: certificates, authentication, router creation, RESTEasy boot, static
        // resources, CORS and body handling, router finalisation and shutdown listeners, in that
        // order.
        run(context, new CertificatesProcessor$initializeCertificate829381569(),
                new HttpSecurityProcessor$initBasicAuth285971087(),
                new VertxHttpProcessor$preinitializeRouter1141331088(),
                new SyntheticBeansProcessor$initRuntime975230615(),
                new ResteasyStandaloneBuildStep$boot288244080(),
                new VertxHttpProcessor$initializeRouter1170558285(),
                new StaticResourcesProcessor$runtimeInit1742689569(),
                new ResteasyStandaloneBuildStep$addDefaultAuthFailureHandler334719971(),
                new VertxHttpProcessor$cors1355075351(),
                new VertxHttpProcessor$bodyHandler1176441513(),
                new VertxHttpProcessor$finalizeRouter1664818879(),
                new ShutdownListenerBuildStep$setupShutdown1533204416());
        // Lifecycle events are bound to the shutdown context before the socket opens.
        new ArcRecorder().handleLifecycleEvents(shutdown, LaunchMode.NORMAL, false);
        // Opening the socket last means requests arrive only after the router and the REST
        // resource are fully set up.
        run(context, new VertxHttpProcessor$openSocket1873327713());
    }

    /**
     * Runs the tasks in argument order. An exception from one skips the rest and propagates up to
     * doStart.
     */
    private static void run(StartupContext context, StartupTask... tasks) {
        for (StartupTask task : tasks) {
            task.deploy(context);
        }
    }

    /**
     * The configuration: defaults from application.properties on the class path, then the user's
     * conf/application.properties, environment and system properties.
     */
    static SmallRyeConfig config() {
        // The thread's context class loader is used to find application.properties on the class
        // path.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // Ordinal 260 beats 250, so a key set in both files takes the conf file's value: for
        // example, quarkus.http.port=8080 on the class path and 8081 in conf gives 8081. With
        // validateUnknown off, keys under mapped prefixes that no mapping declares do not fail the
        // build.
        return ConfigUtils.emptyConfigBuilder()
                .withSources(PropertiesConfigSourceLoader.inClassPath("application.properties", 250, cl))
                .withSources(PropertiesConfigSourceLoader.inFileSystem(new File("conf/application.properties").toURI().toString(), 260, cl))
                .withDefaultValue("quarkus.http.host", "0.0.0.0")
                .withDefaultValue("quarkus.management.host", "0.0.0.0")
                .withMapping(ThreadPoolConfig.class)
                .withMapping(VertxConfiguration.class)
                .withMapping(LogBuildTimeConfig.class)
                .withMapping(LogRuntimeConfig.class)
                .withMapping(JsonLogConfig.class)
                .withMapping(ConsoleRuntimeConfig.class)
                .withMapping(BannerRuntimeConfig.class)
                .withMapping(VertxHttpBuildTimeConfig.class)
                .withMapping(VertxHttpConfig.class)
                .withMapping(ManagementInterfaceBuildTimeConfig.class)
                .withMapping(ManagementConfig.class)
                .withMapping(ShutdownConfig.class)
                .withMapping(LiveReloadConfig.class)
                .withMapping(ResteasyVertxConfig.class)
                .withMapping(TlsConfig.class)
                .withMapping(VirtualThreadsConfig.class)
                .withMapping(DebeziumServerConfig.class)
                .withValidateUnknown(false)
                .build();
    }

    protected void doStop() {
        // Closing the context runs the shutdown work registered during deploy.
        STARTUP_CONTEXT.close();
    }

    public String getName() {
        // The name printed in the startup message.
        return "debezium-server";
    }
}
