/*
 * Tells the ArC container how to build, describe and tear down a MilvusChangeConsumer. The
 * constructor resolves the bean's type closure and qualifiers, and prepares two Instance
 * providers: one for StreamNameMapper lookups and one for MilvusClientV2 lookups under the
 * custom-consumer qualifier. On creation, the consumer is instantiated and both providers are read
 * through child creational contexts and written into its fields; BaseChangeConsumer.init and
 * connect then run in that order. Destruction closes the unwrapped consumer and releases its
 * creational context, logging any failure instead of propagating it.
 */
package io.debezium.server.milvus;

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
 * ArC bean for {@link MilvusChangeConsumer}, registered under the name "milvus".
 *
 */
public class MilvusChangeConsumer_Bean implements InjectableBean, Supplier {
    /**
     * Bean types that injection points are matched against; filled once in the constructor and
     * returned as is by getTypes.
     */
    private final Set types;
    private final Set qualifiers;
    /**
     * Provider of Instance<StreamNameMapper> with the default injection-point qualifiers, read on
     * every doCreate.
     */
    private final Supplier mapperSupplier;

    /**
     * Provider of Instance<MilvusClientV2> whose only qualifier is the CustomConsumerBuilder
     * literal.
     */
    private final Supplier clientSupplier;

    public MilvusChangeConsumer_Bean() {
        try {
            // Classes are loaded through the thread context class loader with initialize set to
            // false, so naming a type here does not run its static initializers.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Set defaultQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Type[] mapperTypeArgs = new Type[]{Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())};
            ParameterizedTypeImpl mapperInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), mapperTypeArgs, null);
            Set mapperAnnotations = Set.of();
            InstanceProvider mapperProvider = new InstanceProvider(mapperInstanceType, defaultQualifiers, null, mapperAnnotations, (Member)null, -1, false);
            // FixedValueSupplier hands back this same provider on every get, so all instances
            // created by this bean share one provider.
            this.mapperSupplier = new FixedValueSupplier(mapperProvider);

            // This set replaces Qualifiers.IP_DEFAULT_QUALIFIERS for the client lookup, so only
            // the custom-consumer qualifier applies to it.
            HashSet clientQualifiers = new HashSet();
            CustomConsumerBuilder_ArcAnnotationLiteral customLiteral = CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE;
            clientQualifiers.add(customLiteral);

            Type[] clientTypeArgs = new Type[]{Class.forName("io.milvus.v2.client.MilvusClientV2", false, Thread.currentThread().getContextClassLoader())};
            ParameterizedTypeImpl clientInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), clientTypeArgs, null);
            Set clientAnnotations = Set.of();
            InstanceProvider clientProvider = new InstanceProvider(clientInstanceType, clientQualifiers, null, clientAnnotations, (Member)null, -1, false);
            this.clientSupplier = new FixedValueSupplier(clientProvider);

            // types
            Object[] types = new Object[7];
            // Seven entries: the sink and metadata interfaces, the parameterized ChangeConsumer,
            // Object, the bean class and its base class; a lookup by any of them can resolve to
            // this bean.
            types[0] = Class.forName("io.debezium.server.api.DebeziumServerSink", false, contextClassLoader);
            types[1] = Class.forName("io.debezium.metadata.ConfigDescriptor", false, contextClassLoader);
            Type[] eventTypeArgs = new Type[2];
            eventTypeArgs[0] = Object.class;
            eventTypeArgs[1] = Object.class;

            Type[] consumerTypeArgs = new Type[1];
            // Builds ChangeEvent<Object, Object> so that the ChangeConsumer type below is
            // registered as ChangeConsumer<ChangeEvent<Object, Object>> rather than as the raw
            // type.
            consumerTypeArgs[0] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), eventTypeArgs, null);

            types[2] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), consumerTypeArgs, null);
            types[3] = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, contextClassLoader);
            types[4] = Object.class;
            types[5] = Class.forName("io.debezium.server.milvus.MilvusChangeConsumer", false, contextClassLoader);
            types[6] = Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader);

            this.types = Sets.of(types);
            this.qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("milvus"));
        } catch (Throwable thrown) {
            // Any failure, such as ClassNotFoundException from Class.forName, escapes unchanged
            // through rethrow instead of being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * The identifier is the sole basis of equals below.
     */
    public String getIdentifier() {
        return "Riwxnuf1qrLhPyvTvuaYWFK4pD8";
    }

    /**
     * As a Supplier, the bean yields itself, not a consumer instance.
     */
    public Object get() {
        return this;
    }

    /**
     * The argument may be a client proxy, so close is called on the underlying consumer; the
     * context is then released so objects created in its child contexts go with it.
     */
    private void doDestroy(MilvusChangeConsumer consumer, CreationalContext context) {
        ((MilvusChangeConsumer) ClientProxy.unwrap(consumer)).close();
        context.release();
    }

    /**
     * Never throws: a failure from close or release is logged through UncaughtExceptions.LOGGER.
     * With debug logging on, the full exception goes to the logger; otherwise only its toString is
     * appended to the message.
     */
    public void destroy(MilvusChangeConsumer consumer, CreationalContext context) {
        try {
            this.doDestroy(consumer, context);
        } catch (Throwable e) {
            Logger logger = UncaughtExceptions.LOGGER;
            if (logger.isDebugEnabled()) {
                logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.milvus.MilvusChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"milvus\")], target=io.debezium.server.milvus.MilvusChangeConsumer]",
                        e);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.milvus.MilvusChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"milvus\")], target=io.debezium.server.milvus.MilvusChangeConsumer]");
                builder.append(": ");
                builder.append(e);
                logger.error(builder.toString());
            }
        }

    }

    /**
     * The cast sits outside the guarded block, so an argument that is not a MilvusChangeConsumer
     * fails with ClassCastException instead of being logged.
     */
    public void destroy(Object instance, CreationalContext context) {
        this.destroy((MilvusChangeConsumer) instance, context);
    }

    /**
     * Both injected fields are set before init and connect run, so those calls find the Instance
     * handles in place. If init or connect throws, no consumer is returned and the failure
     * propagates.
     */
    private MilvusChangeConsumer doCreate(CreationalContext context) {
        try {
            MilvusChangeConsumer consumer = new MilvusChangeConsumer();

            try {
                InjectableReferenceProvider mapperProvider = (InjectableReferenceProvider)this.mapperSupplier.get();
                // A child context ties whatever the provider creates to this bean's context, so
                // doDestroy's release reaches it.
                CreationalContextImpl mapperContext = CreationalContextImpl.child(mapperProvider, context);
                Object mapper = mapperProvider.get(mapperContext);
                // customStreamNameMapper is written reflectively on BaseChangeConsumer, while
                // customClient below is assigned directly.
                Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", consumer, mapper);
            } catch (RuntimeException e) {
                // The wrapper message names the injection point, so a failed lookup shows which
                // field could not be filled.
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
            }

            try {
                InjectableReferenceProvider clientProvider = (InjectableReferenceProvider)this.clientSupplier.get();
                CreationalContextImpl clientContext = CreationalContextImpl.child(clientProvider, context);
                Object client = clientProvider.get(clientContext);
                consumer.customClient = (Instance)client;
            } catch (RuntimeException e) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.milvus.v2.client.MilvusClientV2> io.debezium.server.milvus.MilvusChangeConsumer.customClient", e);
            }

            Class[] paramTypes = new Class[0];
            Object[] args = new Object[0];
            // init is reached reflectively through BaseChangeConsumer with an empty parameter
            // list, after injection and before connect.
            Reflections.invokeMethod(BaseChangeConsumer.class, "init", paramTypes, consumer, args);
            consumer.connect();
            return consumer;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Runtime exceptions pass through unchanged, and a checked exception that left doCreate via
     * rethrow is wrapped in CreationException. Errors skip the inner catch and leave through the
     * outer rethrow.
     */
    public MilvusChangeConsumer create(CreationalContext context) {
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
     * Each call creates a fresh consumer and records it as a dependency of the given context, so
     * the parent can later destroy it through this bean.
     */
    public MilvusChangeConsumer get(CreationalContext context) {
        MilvusChangeConsumer consumer = this.create(context);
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
        return MilvusChangeConsumer.class;
    }

    public String getName() {
        return "milvus";
    }

    /**
     * The bean is never suppressed and stays eligible for resolution.
     */
    public boolean isSuppressed() {
        return false;
    }

    /**
     * Two beans are equal when the other reports the same identifier, whatever its class.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (other == null) {
            return false;
        } else if (other instanceof InjectableBean) {
            return "Riwxnuf1qrLhPyvTvuaYWFK4pD8".equals(((InjectableBean)other).getIdentifier());
        } else {
            return false;
        }
    }

    /**
     * Every instance of this class returns the same hash, matching equals, under which they are
     * all equal.
     */
    public int hashCode() {
        return -1531891641;
    }

    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable without having to declare it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not, is
        // thrown as is; the RuntimeException return type only lets callers write throw
        // rethrow(...).
        throw (T) thrown;
    }
}
