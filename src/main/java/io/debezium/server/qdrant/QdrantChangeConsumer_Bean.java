/*
 * Tells the Quarkus ArC container how to make, look up and dispose of a QdrantChangeConsumer
 * registered under the name qdrant. The constructor resolves the bean's types and qualifiers once,
 * along with two injection providers. One serves an Instance<StreamNameMapper> with default
 * qualifiers; the other serves an Instance<QdrantClient> restricted to the CustomConsumerBuilder
 * qualifier. doCreate constructs the consumer, injects the mapper handle into BaseChangeConsumer
 * by reflection and the client handle straight into customClient, then calls init reflectively and
 * connect. destroy unwraps any client proxy, closes the consumer and releases its creational
 * context, logging failures instead of throwing them.
 */
package io.debezium.server.qdrant;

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

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Bean for {@link io.debezium.server.qdrant.QdrantChangeConsumer} named {@code qdrant}, types: [io.debezium.server.api.DebeziumServerSink, io.debezium.metadata.ConfigDescriptor, io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.server.qdrant.QdrantChangeConsumer, io.debezium.metadata.ComponentMetadataProvider, java.lang.Object, io.debezium.server.BaseChangeConsumer], qualifiers: [@Default, @Any, @Named("qdrant")]
 */
public class QdrantChangeConsumer_Bean implements InjectableBean<io.debezium.server.qdrant.QdrantChangeConsumer>,
        Supplier<InjectableBean<io.debezium.server.qdrant.QdrantChangeConsumer>> {

    /**
     * Holds the one provider for the Instance<StreamNameMapper> handle. FixedValueSupplier returns
     * that same provider on every get, so each consumer receives a handle resolved with the
     * default injection-point qualifiers.
     */
    private final Supplier<InjectableReferenceProvider<?>> streamNameMapperSupplier;

    /**
     * Holds the one provider for the Instance<QdrantClient> handle written to customClient. The
     * handle only resolves client beans that carry the CustomConsumerBuilder qualifier.
     */
    private final Supplier<InjectableReferenceProvider<?>> qdrantClientSupplier;

    /**
     * Types a lookup can match this bean by. The ChangeConsumer entry keeps its type arguments, so
     * it matches ChangeConsumer<ChangeEvent<Object, Object>> rather than the bare interface.
     */
    private final Set<Type> types;

    /**
     * Holds Default, Any and Named("qdrant"); the Named value must stay equal to the string
     * returned by getName.
     */
    private final Set<Annotation> qualifiers;

    public QdrantChangeConsumer_Bean() {
        try {
            // Passing false to Class.forName loads each class without running its static
            // initializers.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            this.streamNameMapperSupplier = new FixedValueSupplier(
                    new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new java.lang.reflect.Type[] { Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader()) }, null),
                            Qualifiers.IP_DEFAULT_QUALIFIERS,
                            null, Set.of(), null, -1, false));
            // Only CustomConsumerBuilder is added, not Default, so an unqualified QdrantClient
            // bean is not what this handle selects.
            Set<Annotation> clientQualifiers = new HashSet<>();
            clientQualifiers.add(CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE);
            this.qdrantClientSupplier = new FixedValueSupplier(
                    new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new java.lang.reflect.Type[] { Class.forName("io.qdrant.client.QdrantClient", false, Thread.currentThread().getContextClassLoader()) }, null),
                            clientQualifiers,
                            null, Set.of(), null, -1, false));
            this.types = Sets.of(Class.forName("io.debezium.server.api.DebeziumServerSink", false, cl),
                    Class.forName("io.debezium.metadata.ConfigDescriptor", false, cl),
                    new ParameterizedTypeImpl(
                            Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, cl),
                            new java.lang.reflect.Type[] { new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, cl), new java.lang.reflect.Type[] { Object.class, Object.class }, null) },
                            null),
                    Class.forName("io.debezium.server.qdrant.QdrantChangeConsumer", false, cl),
                    Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, cl), Object.class,
                    Class.forName("io.debezium.server.BaseChangeConsumer", false, cl));
            this.qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("qdrant"));
        } catch (Throwable t) {
            // Any failure, such as a class that cannot be loaded, leaves the constructor unchanged
            // through rethrow, though no checked exception is declared.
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
        return "qdrant";
    }

    @Override
    public Class<?> getBeanClass() {
        return io.debezium.server.qdrant.QdrantChangeConsumer.class;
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
        return "BxGJJ-GCARYciUtC4iWLWFHVOw0";
    }

    @Override
    public InjectableBean<io.debezium.server.qdrant.QdrantChangeConsumer> get() {
        // Lets the bean act as its own Supplier by returning this same object.
        return this;
    }

    /**
     * Destroys an instance of {@link io.debezium.server.qdrant.QdrantChangeConsumer}.
     *
     * @param instance
     * @param creationalContext
     */
    @Override
    public void destroy(io.debezium.server.qdrant.QdrantChangeConsumer instance, CreationalContext<io.debezium.server.qdrant.QdrantChangeConsumer> creationalContext) {
        // Every throwable from disposal is caught, so destroying a consumer never fails the
        // caller. With debug logging on, the stack trace is logged; otherwise only the throwable's
        // toString is appended to the message.
        try {
            doDestroy(instance, creationalContext);
        } catch (Throwable t) {
            if (UncaughtExceptions.LOGGER.isDebugEnabled()) {
                UncaughtExceptions.LOGGER.error(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.qdrant.QdrantChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"qdrant\")], target=io.debezium.server.qdrant.QdrantChangeConsumer]",
                        t);
            } else {
                UncaughtExceptions.LOGGER.error(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.qdrant.QdrantChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"qdrant\")], target=io.debezium.server.qdrant.QdrantChangeConsumer]: "
                                + t);
            }
        }
    }

    private void doDestroy(io.debezium.server.qdrant.QdrantChangeConsumer instance,
            CreationalContext<io.debezium.server.qdrant.QdrantChangeConsumer> creationalContext) {
        // If a client proxy is passed, unwrap yields the object behind it, so close acts on the
        // real consumer.
        final io.debezium.server.qdrant.QdrantChangeConsumer actualInstance = ClientProxy.unwrap(instance);
        actualInstance.close();
        // Runs after close, so the mapper and client handles created in doCreate are released only
        // after the consumer is closed. If close throws, this line is skipped and destroy logs the
        // error.
        creationalContext.release();
    }

    /**
     * Creates an instance of {@link io.debezium.server.qdrant.QdrantChangeConsumer}.
     *
     * @param creationalContext
     * @return instance
     */
    @Override
    public io.debezium.server.qdrant.QdrantChangeConsumer create(CreationalContext<io.debezium.server.qdrant.QdrantChangeConsumer> creationalContext) {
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

    private io.debezium.server.qdrant.QdrantChangeConsumer doCreate(
            CreationalContext<io.debezium.server.qdrant.QdrantChangeConsumer> creationalContext) {
        // Both handles are injected only after construction, so the consumer's constructor sees
        // neither of them.
        io.debezium.server.qdrant.QdrantChangeConsumer instance = new io.debezium.server.qdrant.QdrantChangeConsumer();
        try {
            InjectableReferenceProvider<Object> mapperProvider = (InjectableReferenceProvider<Object>) this.streamNameMapperSupplier
                    .get();
            // A child of the caller's context ties the mapper handle's dependents to this
            // consumer, so they are freed when doDestroy calls release.
            final CreationalContextImpl<Object> mapperContext = CreationalContextImpl.child(mapperProvider, creationalContext);
            final Object mapper = mapperProvider.get(mapperContext);
            // The field is found by declaring class and name at run time; a rename in
            // BaseChangeConsumer fails here with the message below.
            Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, mapper);
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper",
                    e);
        }
        // Kept as a separate try from the mapper injection, so an error message names exactly
        // which of the two fields failed.
        try {
            InjectableReferenceProvider<Object> clientProvider = (InjectableReferenceProvider<Object>) this.qdrantClientSupplier
                    .get();
            // Also a child of the caller's context, so the client handle is released together with
            // the consumer.
            final CreationalContextImpl<Object> clientContext = CreationalContextImpl.child(clientProvider, creationalContext);
            final Object client = clientProvider.get(clientContext);
            // Assigned directly rather than through Reflections, so customClient must stay
            // accessible from this package. The cast is unchecked and relies on the provider
            // returning an Instance of QdrantClient.
            instance.customClient = (Instance<io.qdrant.client.QdrantClient>) client;
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "Error injecting jakarta.enterprise.inject.Instance<io.qdrant.client.QdrantClient> io.debezium.server.qdrant.QdrantChangeConsumer.customClient",
                    e);
        }
        // init runs only after both handles are in place, and connect only after init, so each
        // step sees the state the one before left.
        Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class<?>[] {}, instance, new Object[] {});
        instance.connect();
        return instance;
    }

    /**
     * Gets a contextual instance of {@link io.debezium.server.qdrant.QdrantChangeConsumer}.
     *
     * @param creationalContext
     * @return instance
     */
    @Override
    public io.debezium.server.qdrant.QdrantChangeConsumer get(
            CreationalContext<io.debezium.server.qdrant.QdrantChangeConsumer> creationalContext) {
        // Each call builds a new consumer through create. It then records that consumer as a
        // dependent of the given context, so the consumer is destroyed with that context.
        io.debezium.server.qdrant.QdrantChangeConsumer instance = create(creationalContext);
        CreationalContextImpl.<io.debezium.server.qdrant.QdrantChangeConsumer> addDependencyToParent(this, instance,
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
        return -491764973;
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
