/*
 * Lets the ArC container create, describe and dispose of a NatsJetStreamChangeConsumer named
 * "nats-jetstream". The constructor loads the seven bean types, builds the qualifier set and
 * prepares two Instance providers: one for StreamNameMapper with default qualifiers and one for
 * io.nats.client.JetStream under the custom-consumer qualifier. Creation instantiates the
 * consumer, fills both fields from those providers through child creational contexts, then calls
 * BaseChangeConsumer.init followed by connect. Destruction closes the real instance behind any
 * proxy and releases the context, logging rather than throwing on failure.
 */
package io.debezium.server.nats.jetstream;

import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder_ArcAnnotationLiteral;
import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.FixedValueSupplier;
import io.quarkus.arc.impl.InstanceProvider;
import io.quarkus.arc.impl.ParameterizedTypeImpl;
import io.quarkus.arc.impl.Qualifiers;
import io.quarkus.arc.impl.Reflections;
import io.quarkus.arc.impl.Sets;
import io.quarkus.arc.impl.UncaughtExceptions;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.Default;
import jakarta.enterprise.inject.Instance;
import jakarta.inject.Named_ArcAnnotationLiteral;

import java.lang.reflect.Member;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

/**
 * ArC bean for {@link NatsJetStreamChangeConsumer}, registered under the name "nats-jetstream".
 *
 */
public class NatsJetStreamChangeConsumer_Bean implements InjectableBean, Supplier {
    /**
     * Type closure used to match injection points; built once in the constructor.
     */
    private final Set types;
    private final Set qualifiers;
    /**
     * Supplies the same Instance<StreamNameMapper> provider to every doCreate call.
     */
    private final Supplier mapperSupplier;
    /**
     * Supplies the Instance<JetStream> provider, qualified only by the CustomConsumerBuilder
     * literal.
     */
    private final Supplier streamingConnectionSupplier;

    public NatsJetStreamChangeConsumer_Bean() {
        try {
            // Each Class.forName call passes initialize=false, so loading a type here runs none of
            // its static initializers.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Set defaultQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Type[] mapperTypeArgs = new Type[]{Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())};
            ParameterizedTypeImpl mapperInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), mapperTypeArgs, null);
            Set mapperAnnotations = Set.of();
            InstanceProvider mapperProvider = new InstanceProvider(mapperInstanceType, defaultQualifiers, null, mapperAnnotations, (Member)null, -1, false);
            this.mapperSupplier = new FixedValueSupplier(mapperProvider);

            // The JetStream lookup uses this one-element set instead of
            // Qualifiers.IP_DEFAULT_QUALIFIERS, so it matches only beans carrying the
            // custom-consumer qualifier.
            HashSet connectionQualifiers = new HashSet();
            CustomConsumerBuilder_ArcAnnotationLiteral customLiteral = CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE;
            connectionQualifiers.add(customLiteral);

            Type[] connectionTypeArgs = new Type[]{Class.forName("io.nats.client.JetStream", false, Thread.currentThread().getContextClassLoader())};
            ParameterizedTypeImpl connectionInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), connectionTypeArgs, null);
            Set connectionAnnotations = Set.of();
            InstanceProvider connectionProvider = new InstanceProvider(connectionInstanceType, connectionQualifiers, null, connectionAnnotations, (Member)null, -1, false);
            // FixedValueSupplier always returns the provider built just above, so it is shared
            // across instances.
            this.streamingConnectionSupplier = new FixedValueSupplier(connectionProvider);

            // A lookup by any of these seven types, including Object and BaseChangeConsumer, can
            // resolve to this bean.
            Object[] beanTypes = new Object[7];
            beanTypes[0] = Class.forName("io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer", false, contextClassLoader);
            beanTypes[1] = Class.forName("io.debezium.server.api.DebeziumServerSink", false, contextClassLoader);
            beanTypes[2] = Class.forName("io.debezium.metadata.ConfigDescriptor", false, contextClassLoader);
            Type[] eventTypeArgs = new Type[2];
            eventTypeArgs[0] = Object.class;
            eventTypeArgs[1] = Object.class;
            Type[] consumerTypeArgs = new Type[1];
            // ChangeEvent<Object, Object> becomes the type argument, so the consumer interface is
            // registered as ChangeConsumer<ChangeEvent<Object, Object>>.
            consumerTypeArgs[0] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), eventTypeArgs, null);
            beanTypes[3] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), consumerTypeArgs, null);
            beanTypes[4] = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, contextClassLoader);
            beanTypes[5] = Object.class;
            beanTypes[6] = Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader);
            this.types = Sets.of(beanTypes);


            // Sets.of receives the three qualifiers as an array; unlike types, the set has no
            // order that matters.
            Object[] beanQualifiers = new Object[3];
            beanQualifiers[0] = new Named_ArcAnnotationLiteral("nats-jetstream");
            beanQualifiers[1] = Default.Literal.INSTANCE;
            beanQualifiers[2] = Any.Literal.INSTANCE;
            this.qualifiers = Sets.of(beanQualifiers);
        } catch (Throwable thrown) {
            // A missing class or any other failure leaves the constructor unchanged via rethrow.
            throw rethrow(thrown);
        }
    }

    /**
     * equals compares only this string.
     */
    public String getIdentifier() {
        return "tboK5coaqmuiF8VVnTWLsUyhb-8";
    }

    /**
     * The Supplier view returns the bean itself.
     */
    public Object get() {
        return this;
    }

    /**
     * close goes to the unwrapped consumer, not a possible client proxy; releasing the context
     * afterwards also frees objects held by its child contexts.
     */
    private void doDestroy(NatsJetStreamChangeConsumer consumer, CreationalContext context) {
        ((NatsJetStreamChangeConsumer)ClientProxy.unwrap(consumer)).close();
        context.release();
    }

    /**
     * Swallows every Throwable from doDestroy and logs it. When debug is enabled, the exception
     * object is passed so its stack trace is kept; otherwise the message only ends with ": " and
     * the exception's toString.
     */
    public void destroy(NatsJetStreamChangeConsumer consumer, CreationalContext context) {
        try {
            this.doDestroy(consumer, context);
        } catch (Throwable e) {
            Logger logger = UncaughtExceptions.LOGGER;
            if (logger.isDebugEnabled()) {
                logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"nats-jetstream\")], target=io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer]",
                        e);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"nats-jetstream\")], target=io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer]");
                builder.append(": ");
                builder.append(e);
                logger.error(builder.toString());
            }
        }
    }

    /**
     * Casting happens before the try, so a wrong argument type surfaces as ClassCastException
     * rather than a log entry.
     */
    public void destroy(Object instance, CreationalContext context) {
        this.destroy((NatsJetStreamChangeConsumer) instance, context);
    }

    /**
     * Fields must be filled before init and connect run, so those calls see the injected handles.
     * A failure in either step propagates, and the half-built consumer is not returned.
     */
    private NatsJetStreamChangeConsumer doCreate(CreationalContext context) {
        try {
            NatsJetStreamChangeConsumer consumer = new NatsJetStreamChangeConsumer();

            try {
                InjectableReferenceProvider mapperProvider = (InjectableReferenceProvider)this.mapperSupplier.get();
                // The child context makes anything created by the provider a dependent of this
                // bean's context, released together in doDestroy.
                CreationalContextImpl mapperContext = CreationalContextImpl.child(mapperProvider, context);
                Object mapper = mapperProvider.get(mapperContext);
                // customStreamNameMapper lives on BaseChangeConsumer and is set by reflection;
                // customStreamingConnection below is a plain field assignment.
                Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", consumer, mapper);
            } catch (RuntimeException e) {
                // Wrapping keeps the cause and adds the injection point, so the log shows which
                // field failed.
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
            }

            try {
                InjectableReferenceProvider connectionProvider = (InjectableReferenceProvider)this.streamingConnectionSupplier.get();
                CreationalContextImpl connectionContext = CreationalContextImpl.child(connectionProvider, context);
                Object connection = connectionProvider.get(connectionContext);
                consumer.customStreamingConnection = (Instance)connection;
            } catch (RuntimeException e) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.nats.client.JetStream> io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer.customStreamingConnection", e);
            }

            Class[] paramTypes = new Class[0];
            Object[] args = new Object[0];
            // init is invoked reflectively on BaseChangeConsumer with no arguments, between
            // injection and connect.
            Reflections.invokeMethod(BaseChangeConsumer.class, "init", paramTypes, consumer, args);
            consumer.connect();
            return consumer;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * A RuntimeException from doCreate is rethrown as is, while a checked one is wrapped in
     * CreationException; an Error bypasses the inner catch and exits through the outer rethrow.
     */
    public NatsJetStreamChangeConsumer create(CreationalContext context) {
        try {
            try {
                return this.doCreate(context);
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw e;
                } else {
                    throw new CreationException(e);
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Every call builds a new consumer and registers it with the parent context, so destroying
     * that context can reach it through this bean.
     */
    public NatsJetStreamChangeConsumer get(CreationalContext context) {
        NatsJetStreamChangeConsumer consumer = this.create(context);
        CreationalContextImpl.addDependencyToParent(this, consumer, context);
        return consumer;
    }

    public Set getTypes() {
        return this.types;
    }

    public Set getQualifiers() {
        return this.qualifiers;
    }

    public Class getBeanClass() {
        return NatsJetStreamChangeConsumer.class;
    }

    public String getName() {
        return "nats-jetstream";
    }

    /**
     * Always false: the bean remains available for resolution.
     */
    public boolean isSuppressed() {
        return false;
    }

    /**
     * Any InjectableBean reporting the same identifier counts as equal, even one of another class.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (other instanceof InjectableBean) {
            return "tboK5coaqmuiF8VVnTWLsUyhb-8".equals(((InjectableBean)other).getIdentifier());
        } else {
            return false;
        }
    }

    /**
     * Constant for all instances, consistent with equals treating them all as equal.
     */
    public int hashCode() {
        return -1262657323;
    }

    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because T is erased, the cast does nothing at run time and the throwable is thrown
        // unchanged; the declared return type only allows throw rethrow(...) at call sites.
        throw (T) thrown;
    }
}
