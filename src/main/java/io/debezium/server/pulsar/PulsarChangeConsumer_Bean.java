/*
 * Tells the Quarkus ArC container how to make, look up and dispose of a PulsarChangeConsumer
 * registered under the name pulsar. The constructor resolves three things once: the bean's type
 * set, its qualifiers, and a provider for an Instance<StreamNameMapper> handle. Each class is
 * loaded by name through the thread context class loader. create and get build a consumer with its
 * no-argument constructor, write the handle into BaseChangeConsumer's customStreamNameMapper field
 * by reflection, call init reflectively and then connect. destroy unwraps any client proxy, closes
 * the consumer and releases its creational context, logging failures instead of throwing them.
 */
package io.debezium.server.pulsar;

import io.debezium.server.BaseChangeConsumer;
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
import jakarta.inject.Named_ArcAnnotationLiteral;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Bean for {@link io.debezium.server.pulsar.PulsarChangeConsumer} named {@code pulsar}, types: [io.debezium.server.api.DebeziumServerSink, io.debezium.metadata.ConfigDescriptor, io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.server.pulsar.PulsarChangeConsumer, io.debezium.metadata.ComponentMetadataProvider, java.lang.Object, io.debezium.server.BaseChangeConsumer], qualifiers: [@Default, @Any, @Named("pulsar")]
 */
public class PulsarChangeConsumer_Bean implements InjectableBean<io.debezium.server.pulsar.PulsarChangeConsumer>,
        Supplier<InjectableBean<io.debezium.server.pulsar.PulsarChangeConsumer>> {

    /**
     * Holds the one provider for the Instance<StreamNameMapper> handle that doCreate injects.
     * FixedValueSupplier hands back that same provider on every get, so each new consumer gets a
     * handle resolved with the default injection-point qualifiers.
     */
    private final Supplier<InjectableReferenceProvider<?>> streamNameMapperSupplier;

    /**
     * Types a lookup can match this bean by. The ChangeConsumer entry carries its type arguments,
     * so lookups are compared against ChangeConsumer<ChangeEvent<Object, Object>> rather than
     * against the bare interface.
     */
    private final Set<Type> types;

    /**
     * Holds Default, Any and Named("pulsar"); the Named value must stay equal to the string
     * returned by getName.
     */
    private final Set<Annotation> qualifiers;

    public PulsarChangeConsumer_Bean() {
        try {
            // Passing false to Class.forName loads each class without running its static
            // initializers, so building the bean metadata does not trigger the consumer's class
            // setup.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            this.streamNameMapperSupplier = new FixedValueSupplier(
                    new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new java.lang.reflect.Type[] { Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader()) }, null),
                            Qualifiers.IP_DEFAULT_QUALIFIERS,
                            null, Set.of(), null, -1, false));
            this.types = Sets.of(Class.forName("io.debezium.server.api.DebeziumServerSink", false, cl),
                    Class.forName("io.debezium.metadata.ConfigDescriptor", false, cl),
                    new ParameterizedTypeImpl(
                            Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, cl),
                            new java.lang.reflect.Type[] { new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, cl), new java.lang.reflect.Type[] { Object.class, Object.class }, null) },
                            null),
                    Class.forName("io.debezium.server.pulsar.PulsarChangeConsumer", false, cl),
                    Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, cl), Object.class,
                    Class.forName("io.debezium.server.BaseChangeConsumer", false, cl));
            this.qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("pulsar"));
        } catch (Throwable t) {
            // Any failure, such as a ClassNotFoundException when a listed class cannot be loaded,
            // leaves the constructor unchanged through rethrow, even though the constructor
            // declares no checked exception.
            throw rethrow(t);
        }
    }

    @Override
    public Set<java.lang.reflect.Type> getTypes() {
        return types;
    }

    @Override
    public Set<Annotation> getQualifiers() {
        return qualifiers;
    }

    @Override
    public String getName() {
        return "pulsar";
    }

    @Override
    public Class<?> getBeanClass() {
        return io.debezium.server.pulsar.PulsarChangeConsumer.class;
    }

    @Override
    public boolean isSuppressed() {
        // Returning false keeps the bean eligible for resolution.
        return false;
    }

    @Override
    public String getIdentifier() {
        // equals compares beans by this string alone, so it has to be unique among registered
        // beans.
        return "8MC-rhslIIbhuh3HhnQqhpmekEQ";
    }

    @Override
    public InjectableBean<io.debezium.server.pulsar.PulsarChangeConsumer> get() {
        // Lets the bean act as its own Supplier by returning this same object.
        return this;
    }

    /**
     * Destroys an instance of {@link io.debezium.server.pulsar.PulsarChangeConsumer}.
     *
     * @param instance
     * @param creationalContext
     */
    @Override
    public void destroy(io.debezium.server.pulsar.PulsarChangeConsumer instance, CreationalContext<io.debezium.server.pulsar.PulsarChangeConsumer> creationalContext) {
        // Every throwable from disposal is caught, so destroying a consumer never fails the
        // caller. With debug logging on, the full stack trace is logged; otherwise only the
        // throwable's toString is appended to the message.
        try {
            doDestroy(instance, creationalContext);
        } catch (Throwable t) {
            if (UncaughtExceptions.LOGGER.isDebugEnabled()) {
                UncaughtExceptions.LOGGER.error(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.pulsar.PulsarChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"pulsar\")], target=io.debezium.server.pulsar.PulsarChangeConsumer]",
                        t);
            } else {
                UncaughtExceptions.LOGGER.error(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.pulsar.PulsarChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"pulsar\")], target=io.debezium.server.pulsar.PulsarChangeConsumer]: "
                                + t);
            }
        }
    }

    private void doDestroy(io.debezium.server.pulsar.PulsarChangeConsumer instance,
            CreationalContext<io.debezium.server.pulsar.PulsarChangeConsumer> creationalContext) {
        // If a client proxy is passed, unwrap yields the object behind it, so close acts on the
        // real consumer.
        final io.debezium.server.pulsar.PulsarChangeConsumer actualInstance = ClientProxy.unwrap(instance);
        actualInstance.close();
        // Runs after close, so dependents such as the mapper handle created in doCreate are
        // released only once the consumer is done with them. If close throws, this line is not
        // reached and destroy logs the error.
        creationalContext.release();
    }

    /**
     * Creates an instance of {@link io.debezium.server.pulsar.PulsarChangeConsumer}.
     *
     * @param creationalContext
     * @return instance
     */
    @Override
    public io.debezium.server.pulsar.PulsarChangeConsumer create(CreationalContext<io.debezium.server.pulsar.PulsarChangeConsumer> creationalContext) {
        // Unchecked exceptions pass through as they are, while checked ones are wrapped in
        // CreationException.
        try {
            return doCreate(creationalContext);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CreationException(e);
        }
    }

    private io.debezium.server.pulsar.PulsarChangeConsumer doCreate(
            CreationalContext<io.debezium.server.pulsar.PulsarChangeConsumer> creationalContext) {
        // Fields are set only after construction, so the consumer's constructor cannot see the
        // mapper handle.
        io.debezium.server.pulsar.PulsarChangeConsumer instance = new io.debezium.server.pulsar.PulsarChangeConsumer();
        try {
            InjectableReferenceProvider<Object> mapperProvider = (InjectableReferenceProvider<Object>) this.streamNameMapperSupplier
                    .get();
            // Making a child of the caller's context ties the handle's own dependents to this
            // consumer, so they are freed when doDestroy calls release.
            final CreationalContextImpl<Object> mapperContext = CreationalContextImpl.child(mapperProvider, creationalContext);
            final Object mapper = mapperProvider.get(mapperContext);
            // The field is located by declaring class and name at run time. Renaming it in
            // BaseChangeConsumer fails here, surfacing as the RuntimeException below that names
            // the field.
            Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, mapper);
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper",
                    e);
        }
        // The order matters: init runs only after the mapper field is written, and connect only
        // after init, so each step sees the state the step before left.
        Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class<?>[] {}, instance, new Object[] {});
        instance.connect();
        return instance;
    }

    /**
     * Gets a contextual instance of {@link io.debezium.server.pulsar.PulsarChangeConsumer}.
     *
     * @param creationalContext
     * @return instance
     */
    @Override
    public io.debezium.server.pulsar.PulsarChangeConsumer get(
            CreationalContext<io.debezium.server.pulsar.PulsarChangeConsumer> creationalContext) {
        // Each call builds a new consumer through create. It then records that consumer as a
        // dependent of the given context, so the consumer is destroyed along with that context.
        io.debezium.server.pulsar.PulsarChangeConsumer instance = create(creationalContext);
        CreationalContextImpl.<io.debezium.server.pulsar.PulsarChangeConsumer> addDependencyToParent(this, instance,
                creationalContext);
        return instance;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Any InjectableBean with the same identifier counts as equal, whatever its class.
        if (other instanceof InjectableBean) {
            return getIdentifier().equals(((InjectableBean<?>) other).getIdentifier());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A constant hash stays consistent with equals for this class, since all its instances
        // share one identifier.
        return 1118764373;
    }

    @Override
    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable unchanged, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
