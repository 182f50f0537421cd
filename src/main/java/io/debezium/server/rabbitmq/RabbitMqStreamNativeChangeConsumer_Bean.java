/*
 * Registers RabbitMqStreamNativeChangeConsumer with the Quarkus ArC container as a bean named
 * "rabbitmqstream". The constructor loads the seven bean types and three qualifiers by name
 * through the thread's context class loader, and builds a single provider for
 * Instance<StreamNameMapper>. On creation the consumer is built, the mapper provider's value is
 * written into BaseChangeConsumer's customStreamNameMapper, then init and connect run in that
 * order. Destruction closes the consumer before releasing its creational context, logging failures
 * instead of throwing them. Equality depends only on the fixed identifier string.
 */
package io.debezium.server.rabbitmq;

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

import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

public class RabbitMqStreamNativeChangeConsumer_Bean implements InjectableBean, Supplier {
    private final Set types;
    private final Set qualifiers;
    private final Supplier injectProviderSupplier;

    public RabbitMqStreamNativeChangeConsumer_Bean() {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Set defaults = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Type[] instanceTypeArgs = new Type[1];
            // Loads the class without initialising it. The context loader is read again here, but
            // on the same thread it is the same loader held in cl.
            instanceTypeArgs[0] = Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader());
            Type mapperInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), instanceTypeArgs, null);
            Set emptySet = Set.of();
            // Made once per bean object. FixedValueSupplier keeps this one provider, so each
            // doCreate call reuses it.
            InstanceProvider instanceProvider = new InstanceProvider(mapperInstanceType, defaults, null, emptySet, null, -1, false);
            this.injectProviderSupplier = new FixedValueSupplier(instanceProvider);
            // These seven types are what an injection point may ask for and still be satisfied by
            // this bean, given a matching qualifier.
            Object[] beanTypes = new Object[7];
            beanTypes[0] = Class.forName("io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer", false, cl);
            beanTypes[1] = Class.forName("io.debezium.server.api.DebeziumServerSink", false, cl);
            beanTypes[2] = Class.forName("io.debezium.metadata.ConfigDescriptor", false, cl);
            Type[] consumerTypeArgs = new Type[1];
            Type[] eventTypeArgs = new Type[2];
            eventTypeArgs[0] = Object.class;
            eventTypeArgs[1] = Object.class;
            // Inner type first: ChangeEvent<Object, Object> becomes the sole argument of
            // DebeziumEngine.ChangeConsumer.
            consumerTypeArgs[0] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, cl), eventTypeArgs, null);
            beanTypes[3] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, cl), consumerTypeArgs, null);
            beanTypes[4] = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, cl);
            beanTypes[5] = Object.class;
            beanTypes[6] = Class.forName("io.debezium.server.BaseChangeConsumer", false, cl);
            this.types = Sets.of(beanTypes);
            // "rabbitmqstream" here and in getName must stay identical, or lookup by name and by
            // qualifier would disagree.
            this.qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("rabbitmqstream"));
        } catch (Throwable thrown) {
            // Failures, such as a class that cannot be found, are thrown on unchanged through
            // rethrow.
            throw rethrow(thrown);
        }
    }

    public String getIdentifier() {
        return "nUGvBA6izqA59rsTkCPtnwVGFT4";
    }

    /**
     * The Supplier view yields the bean descriptor itself, not a consumer.
     */
    public Object get() {
        return this;
    }

    /**
     * ClientProxy.unwrap makes close act on the underlying consumer when a proxy is given. release
     * comes second, so dependents outlive the close call.
     */
    private void doDestroy(RabbitMqStreamNativeChangeConsumer instance, CreationalContext creationalContext) {
        ((RabbitMqStreamNativeChangeConsumer) ClientProxy.unwrap(instance)).close();
        creationalContext.release();
    }

    public void destroy(RabbitMqStreamNativeChangeConsumer instance, CreationalContext creationalContext) {
        try {
            doDestroy(instance, creationalContext);
        } catch (Throwable e) {
            Logger logger = UncaughtExceptions.LOGGER;
            if (logger.isDebugEnabled()) {
                logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"rabbitmqstream\")], target=io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer]", e);
            } else {
                logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"rabbitmqstream\")], target=io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer]: " + e);
            }
        }
    }

    public void destroy(Object obj, CreationalContext creationalContext) {
        // This cast is outside any try, so passing an object of another class fails with
        // ClassCastException instead of being logged.
        destroy((RabbitMqStreamNativeChangeConsumer) obj, creationalContext);
    }

    /**
     * The order matters: the field must be set before init reads it, and connect runs only once
     * init succeeded. Injection errors are wrapped with the target field's name; anything else is
     * rethrown as it is.
     */
    private RabbitMqStreamNativeChangeConsumer doCreate(CreationalContext creationalContext) {
        try {
            RabbitMqStreamNativeChangeConsumer instance = new RabbitMqStreamNativeChangeConsumer();
            try {
                InjectableReferenceProvider mapperProvider = (InjectableReferenceProvider) this.injectProviderSupplier.get();
                // A child creational context links the Instance's dependents to this bean, and the
                // release in doDestroy later frees them.
                Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, mapperProvider.get(CreationalContextImpl.child(mapperProvider, creationalContext)));
            } catch (RuntimeException e) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
            }
            // Resolved against BaseChangeConsumer, where the injected field is declared, and
            // invoked with no arguments.
            Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], instance, new Object[0]);
            instance.connect();
            return instance;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Checked exceptions that rethrow smuggles out of doCreate become CreationException; runtime
     * exceptions keep their type. Errors are not caught and propagate unchanged.
     */
    public RabbitMqStreamNativeChangeConsumer create(CreationalContext creationalContext) {
        try {
            return doCreate(creationalContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw ((RuntimeException) e);
            }
            throw new CreationException(e);
        }
    }

    /**
     * Adds one step to create: the consumer is registered as a dependent of the parent context and
     * is destroyed with it.
     */
    public RabbitMqStreamNativeChangeConsumer get(CreationalContext creationalContext) {
        RabbitMqStreamNativeChangeConsumer instance = create(creationalContext);
        CreationalContextImpl.addDependencyToParent(this, instance, creationalContext);
        return instance;
    }

    public Set getTypes() {
        return this.types;
    }

    public Set getQualifiers() {
        return this.qualifiers;
    }

    public Class getBeanClass() {
        return RabbitMqStreamNativeChangeConsumer.class;
    }

    public String getName() {
        return "rabbitmqstream";
    }

    public boolean isSuppressed() {
        return false;
    }

    /**
     * Beans match on identifier alone, so a different InjectableBean object with the same
     * identifier counts as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof InjectableBean) {
            return "nUGvBA6izqA59rsTkCPtnwVGFT4".equals(((InjectableBean) obj).getIdentifier());
        }
        return false;
    }

    public int hashCode() {
        // Fixed value, independent of state, so it stays the same for the bean's whole life.
        return 1464052963;
    }

    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Through erasure the unchecked cast throws the original throwable unchanged. The
        // RuntimeException return type exists only so callers can write "throw rethrow(...)"; no
        // value is ever returned.
        throw (T) thrown;
    }
}
