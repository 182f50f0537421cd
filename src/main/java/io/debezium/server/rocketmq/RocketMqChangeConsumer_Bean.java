/*
 * Registers RocketMqChangeConsumer with the Quarkus ArC container as a bean named "rocketmq", and
 * builds and tears down its instances. The constructor uses the thread context class loader to
 * resolve the bean's types and qualifiers and two Instance lookups. One lookup is for
 * StreamNameMapper under the default qualifiers, and the other is for DefaultMQProducer under the
 * CustomConsumerBuilder qualifier. create delegates to doCreate, which makes a consumer, fills
 * both lookups, then calls the base init and then connect. destroy closes the unwrapped consumer
 * and releases its creational context, logging any failure instead of rethrowing it.
 */
package io.debezium.server.rocketmq;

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

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

public class RocketMqChangeConsumer_Bean
        implements
        InjectableBean,
        Supplier {

    /**
     * Types the container matches injection points against, including the parameterized
     * ChangeConsumer<ChangeEvent<Object, Object>> and Object.
     */
    private final java.util.Set types;

    private final java.util.Set qualifiers;

    /**
     * Both suppliers wrap one InstanceProvider fixed at construction, so get() returns the same
     * provider on every call; a fresh Instance handle is obtained from it on each doCreate.
     */
    private final Supplier streamNameMapperSupplier;

    private final Supplier rocketMqProducerSupplier;

    @SuppressWarnings("unchecked")
    public RocketMqChangeConsumer_Bean() {
        try {
            final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

            // The mapper lookup carries the default qualifiers, so it matches StreamNameMapper
            // beans without a custom qualifier.
            Set defaultQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Type type = Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader());
            // The element type is wrapped in Instance<...>, so the field receives an Instance
            // handle rather than an already resolved mapper.
            type = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false,
                    Thread.currentThread().getContextClassLoader()), new Type[]{ type }, null);
            streamNameMapperSupplier = new FixedValueSupplier(
                    new InstanceProvider(type, defaultQualifiers, null, Set.of(), null, -1, false));

            // Unlike the mapper lookup, the producer lookup only matches beans that carry the
            // CustomConsumerBuilder qualifier.
            Set customConsumerQualifiers = new HashSet(Arrays.asList(CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE));
            type = Class.forName("org.apache.rocketmq.client.producer.DefaultMQProducer", false,
                    Thread.currentThread().getContextClassLoader());
            type = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false,
                    Thread.currentThread().getContextClassLoader()), new Type[]{ type }, null);
            rocketMqProducerSupplier = new FixedValueSupplier(
                    new InstanceProvider(type, customConsumerQualifiers, null, Set.of(), null, -1, false));

            types = Sets.of(
                    Class.forName("io.debezium.server.api.DebeziumServerSink", false, classLoader),
                    Class.forName("io.debezium.metadata.ConfigDescriptor", false, classLoader),
                    new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, classLoader), new Type[]{
                                    new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, classLoader), new Type[]{Object.class, Object.class}, null) },
                            null),
                    Class.forName("io.debezium.server.rocketmq.RocketMqChangeConsumer", false, classLoader),
                    Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, classLoader), Object.class, Class.forName("io.debezium.server.BaseChangeConsumer", false, classLoader));
            // Default and Any, plus Named with the same value that getName returns, let the bean
            // be found both by type and by that name.
            qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new jakarta.inject.Named_ArcAnnotationLiteral("rocketmq"));
        } catch (ClassNotFoundException e) {
            // sneakyThrow lets the checked ClassNotFoundException leave the constructor without a
            // throws clause; this happens if any listed class cannot be loaded.
            throw sneakyThrow(e);
        }

    }

    public String getIdentifier() {
        // equals compares against this constant, so bean objects that report it are treated as the
        // same bean.
        return "_YMjw1RQyb5-hJyhrzbVFNj9pXQ";
    }

    public Object get() {
        return this;
    }

    /**
     * unwrap makes close reach the real consumer even if a client proxy was passed in. If close
     * throws, the release below is skipped and the exception goes to destroy's handler.
     */
    private void doDestroy(RocketMqChangeConsumer instance, CreationalContext creationalContext) {
        RocketMqChangeConsumer unwrapped = (RocketMqChangeConsumer) ClientProxy.unwrap(instance);
        unwrapped.close();
        creationalContext.release();
    }

    /**
     * Catches every Throwable, so a failed teardown never reaches the caller. The full stack trace
     * is logged only when debug is enabled; otherwise the exception's toString is appended to the
     * message.
     */
    public void destroy(RocketMqChangeConsumer instance, CreationalContext creationalContext) {
        try {
            doDestroy(instance, creationalContext);
        } catch (Throwable e) {
            Logger LOGGER = UncaughtExceptions.LOGGER;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.error(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.rocketmq.RocketMqChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"rocketmq\")], target=io.debezium.server.rocketmq.RocketMqChangeConsumer]",
                        e);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append(
                        "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.rocketmq.RocketMqChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"rocketmq\")], target=io.debezium.server.rocketmq.RocketMqChangeConsumer]");
                builder.append(": ");
                builder.append(e);
                LOGGER.error(builder.toString());
            }

        }

    }

    /**
     * Runtime exceptions from doCreate pass through unchanged, and checked ones are wrapped in
     * CreationException.
     */
    public RocketMqChangeConsumer create(CreationalContext creationalContext) {
        try {
            return doCreate(creationalContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new CreationException(e);
        }
    }

    public RocketMqChangeConsumer get(CreationalContext creationalContext) {
        RocketMqChangeConsumer instance = create(creationalContext);
        // Records the instance as a dependent of the caller's context, so releasing that context
        // later also destroys this consumer.
        CreationalContextImpl.addDependencyToParent(this, instance, creationalContext);
        return instance;
    }

    public java.util.Set getTypes() {
        return types;
    }

    public java.util.Set getQualifiers() {
        return qualifiers;
    }

    public Class getBeanClass() {
        return RocketMqChangeConsumer.class;
    }

    public String getName() {
        return "rocketmq";
    }

    public boolean isSuppressed() {
        return false;
    }

    public boolean equals(Object other) {
        // Equality rests only on the identifier and not on the class, and the constant hashCode
        // stays consistent with it.
        return this == other || (other != null && ((other instanceof InjectableBean temp) && "_YMjw1RQyb5-hJyhrzbVFNj9pXQ".equals(temp.getIdentifier())));
    }

    public int hashCode() {
        return 1843455668;
    }

    public String toString() {
        return Beans.toString(this);
    }

    /**
     * Untyped InjectableBean overload; an argument that is not a RocketMqChangeConsumer fails with
     * ClassCastException.
     */
    public void destroy(Object object, CreationalContext creationalContext) {
        this.destroy((RocketMqChangeConsumer) object, creationalContext);
    }

    private RocketMqChangeConsumer doCreate(CreationalContext creationalContext) {
        // Both fields are injected after the no-argument constructor returns, so they are still
        // null while it runs.
        RocketMqChangeConsumer instance = new RocketMqChangeConsumer();

        try {
            InjectableReferenceProvider provider = (InjectableReferenceProvider) streamNameMapperSupplier.get();
            // Each lookup gets a child of the caller's creational context, so its handle is
            // released together with the consumer.
            CreationalContextImpl ctx = CreationalContextImpl.child((InjectableReferenceProvider) provider, creationalContext);
            Object streamNameMapper = provider.get(ctx);
            // customStreamNameMapper is declared on BaseChangeConsumer and is written reflectively
            // by name, while the producer field below is assigned directly.
            Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, streamNameMapper);
        } catch (RuntimeException e) {
            // The wrapping message names the injection point, so a failure shows which field could
            // not be filled.
            throw new RuntimeException(
                    "Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper",
                    e);
        }

        try {
            InjectableReferenceProvider provider = (InjectableReferenceProvider) rocketMqProducerSupplier.get();
            CreationalContextImpl ctx = CreationalContextImpl.child((InjectableReferenceProvider) provider, creationalContext);
            instance.customRocketMqProducer = (Instance) provider.get(ctx);
        } catch (RuntimeException e) {
            throw new RuntimeException(
                    "Error injecting jakarta.enterprise.inject.Instance<org.apache.rocketmq.client.producer.DefaultMQProducer> io.debezium.server.rocketmq.RocketMqChangeConsumer.customRocketMqProducer",
                    e);
        }

        // init is invoked reflectively only after both fields are set, and connect runs after
        // init. An exception from either one propagates through create.
        Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], instance, new Object[0]);
        instance.connect();
        return instance;
    }

    // Rethrows the throwable unchanged, even if it is a checked exception.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
