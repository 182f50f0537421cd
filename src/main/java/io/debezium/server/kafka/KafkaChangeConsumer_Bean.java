/*
 * Registers KafkaChangeConsumer with Quarkus ArC as a bean named "kafka", and builds and destroys
 * its instances. The constructor loads the bean's seven types through the context class loader,
 * sets the qualifiers @Default, @Any and @Named("kafka"), and prepares two Instance providers. One
 * provider is for StreamNameMapper with the default qualifiers. The other is for
 * KafkaProducer<Object,Object> under the CustomConsumerBuilder qualifier. create fills the
 * consumer's two Instance fields from these providers, runs BaseChangeConsumer.init and then
 * start, while destroy closes the consumer and releases its creational context.
 */
package io.debezium.server.kafka;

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

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

public class KafkaChangeConsumer_Bean implements InjectableBean, Supplier {
    private final Set types;
    private final Set qualifiers;
    /**
     * Wraps one InstanceProvider for Instance<StreamNameMapper>; every get() returns that same
     * provider, and doCreate gives it a fresh child context for each consumer.
     */
    private final Supplier streamNameMapperSupplier;
    /**
     * Same pattern for Instance<KafkaProducer<Object,Object>>, resolved under the
     * CustomConsumerBuilder qualifier.
     */
    private final Supplier kafkaProducerSupplier;

    @Override // io.quarkus.arc.InjectableBean
    public String getIdentifier() {
        // equals() compares this identifier; any bean that reports the same string counts as equal
        // to this one.
        return "97HJL1dH90B7xsqqlfazCjCXbmg";
    }

    @Override // java.util.function.Supplier
    public Object get() {
        // Returns this bean object, not a consumer instance.
        return this;
    }

    /**
     * The instance may arrive as a client proxy, so it is unwrapped before close(). The context is
     * released only after close returns, so if close throws, release is skipped and the throwable
     * goes to destroy's handler.
     */
    private void doDestroy(KafkaChangeConsumer instance, CreationalContext ctx) {
        ((KafkaChangeConsumer) ClientProxy.unwrap(instance)).close();
        ctx.release();
    }

    public void destroy(KafkaChangeConsumer instance, CreationalContext ctx) {
        try {
            doDestroy(instance, ctx);
        } catch (Throwable e) {
            // With debug logging on, the throwable itself goes to the logger so the stack trace is
            // kept; otherwise only its toString is appended. In both branches the error is logged
            // and not rethrown.
            if (UncaughtExceptions.LOGGER.isDebugEnabled()) {
                UncaughtExceptions.LOGGER.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.kafka.KafkaChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"kafka\")], target=io.debezium.server.kafka.KafkaChangeConsumer]", e);
            } else {
                StringBuilder builder = new StringBuilder();
                builder.append("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.kafka.KafkaChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"kafka\")], target=io.debezium.server.kafka.KafkaChangeConsumer]");
                builder.append(": ");
                builder.append(e);
                UncaughtExceptions.LOGGER.error(builder.toString());
            }
        }
    }

    @Override // io.quarkus.arc.InjectableBean
    public void destroy(Object instance, CreationalContext ctx) {
        // The cast runs before the try in the typed overload, so an argument that is not a
        // KafkaChangeConsumer throws ClassCastException to the caller instead of being logged.
        destroy((KafkaChangeConsumer) instance, ctx);
    }

    private KafkaChangeConsumer doCreate(CreationalContext creationalContext) {
        try {
            // Built with the no-argument constructor; the injections happen afterwards, so the
            // constructor cannot see them.
            KafkaChangeConsumer beanInstance = new KafkaChangeConsumer();
            try {
                InjectableReferenceProvider mapperProvider = (InjectableReferenceProvider) streamNameMapperSupplier.get();
                // The child context ties whatever the Instance object creates to this consumer's
                // context, so releasing that context in doDestroy releases them too.
                CreationalContextImpl mapperContext = CreationalContextImpl.child(mapperProvider, creationalContext);
                Object mapper = mapperProvider.get(mapperContext);
                // Set by reflection on the field declared in BaseChangeConsumer, not on the
                // subclass.
                Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", beanInstance, mapper);
            } catch (RuntimeException e) {
                // Adds the injection point to the message; the outer catch passes this exception
                // on unchanged.
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
            }
            try {
                InjectableReferenceProvider producerProvider = (InjectableReferenceProvider) kafkaProducerSupplier.get();
                CreationalContextImpl producerContext = CreationalContextImpl.child(producerProvider, creationalContext);
                Object producer = producerProvider.get(producerContext);
                // Assigned directly, unlike the mapper field above.
                beanInstance.customKafkaProducer = (Instance) producer;
            } catch (RuntimeException e) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<org.apache.kafka.clients.producer.KafkaProducer<java.lang.Object, java.lang.Object>> io.debezium.server.kafka.KafkaChangeConsumer.customKafkaProducer", e);
            }
            // Order matters: init runs only after both Instance fields are set, so it can read
            // them, and start runs last. init is called reflectively with no arguments.
            Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], beanInstance, new Object[0]);
            beanInstance.start();
            return beanInstance;
        } catch (Throwable th) {
            // Sends any Throwable on with its own type, checked or not.
            throw rethrow(th);
        }
    }

    @Override // io.quarkus.arc.InjectableBean
    public KafkaChangeConsumer create(CreationalContext creationalContext) {
        try {
            return doCreate(creationalContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new CreationException(e);
        }
    }

    @Override // io.quarkus.arc.InjectableBean
    public KafkaChangeConsumer get(CreationalContext creationalContext) {
        KafkaChangeConsumer instance = create(creationalContext);
        // Records the instance as a dependent of the caller's context, so destroying that context
        // also destroys the consumer.
        CreationalContextImpl.addDependencyToParent(this, instance, creationalContext);
        return instance;
    }

    @Override // io.quarkus.arc.InjectableBean
    public Set getTypes() {
        return this.types;
    }

    @Override // io.quarkus.arc.InjectableBean
    public Set getQualifiers() {
        return this.qualifiers;
    }

    @Override // io.quarkus.arc.InjectableBean
    public Class getBeanClass() {
        return KafkaChangeConsumer.class;
    }

    @Override // io.quarkus.arc.InjectableBean
    public String getName() {
        return "kafka";
    }

    @Override // io.quarkus.arc.InjectableBean
    public boolean isSuppressed() {
        return false;
    }

    /**
     * Equality rests only on the identifier: any InjectableBean with the same identifier is equal,
     * whatever its class.
     */
    public boolean equals(Object other) {
        if (this != other) {
            if (other != null) {
                if (other instanceof InjectableBean) {
                    return "97HJL1dH90B7xsqqlfazCjCXbmg".equals(((InjectableBean) other).getIdentifier());
                }
                return false;
            }
            return false;
        }
        return true;
    }

    public int hashCode() {
        // A constant, so every instance of this class gets the same hash code, which fits equals
        // treating them all as equal.
        return -1753413091;
    }

    public String toString() {
        return Beans.toString(this);
    }

    public KafkaChangeConsumer_Bean() {
        try {
            // Classes are loaded with initialize=false, so resolving the types does not run their
            // static initializers.
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Set defaultQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Class mapperClass = Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader());
            ParameterizedTypeImpl mapperInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new Type[]{mapperClass}, null);
            InstanceProvider mapperProvider = new InstanceProvider(mapperInstanceType, defaultQualifiers, null, Set.of(), null, -1, false);
            this.streamNameMapperSupplier = new FixedValueSupplier(mapperProvider);
            // The producer injection point carries only the CustomConsumerBuilder qualifier, with
            // no @Default.
            HashSet producerQualifiers = new HashSet();
            producerQualifiers.add(CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE);
            Type[] producerInstanceTypeArgs = new Type[1];
            Type[] producerTypeArgs = new Type[2];
            producerTypeArgs[0] = Object.class;
            producerTypeArgs[1] = Object.class;
            // Builds KafkaProducer<Object,Object> first, then uses it as the single type argument
            // of Instance.
            producerInstanceTypeArgs[0] = new ParameterizedTypeImpl(Class.forName("org.apache.kafka.clients.producer.KafkaProducer", false, Thread.currentThread().getContextClassLoader()), producerTypeArgs, null);
            ParameterizedTypeImpl producerInstanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), producerInstanceTypeArgs, null);
            InstanceProvider producerProvider = new InstanceProvider(producerInstanceType, producerQualifiers, null, Set.of(), null, -1, false);
            this.kafkaProducerSupplier = new FixedValueSupplier(producerProvider);
            // A lookup by any of these seven types, including
            // DebeziumEngine.ChangeConsumer<ChangeEvent<Object,Object>>, with matching qualifiers
            // can resolve to this bean.
            Object[] beanTypes = new Object[7];
            beanTypes[0] = Class.forName("io.debezium.server.api.DebeziumServerSink", false, contextClassLoader);
            beanTypes[1] = Class.forName("io.debezium.metadata.ConfigDescriptor", false, contextClassLoader);
            Type[] consumerTypeArgs = new Type[1];
            Type[] eventTypeArgs = new Type[2];
            eventTypeArgs[0] = Object.class;
            eventTypeArgs[1] = Object.class;
            consumerTypeArgs[0] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), eventTypeArgs, null);
            beanTypes[2] = new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), consumerTypeArgs, null);
            beanTypes[3] = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, contextClassLoader);
            beanTypes[4] = Class.forName("io.debezium.server.kafka.KafkaChangeConsumer", false, contextClassLoader);
            beanTypes[5] = Object.class;
            beanTypes[6] = Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader);
            this.types = Sets.of(beanTypes);
            // The @Named value matches getName(), so both must change together.
            this.qualifiers = Sets.of(new Object[]{Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("kafka")});
        } catch (Throwable th) {
            // Failures such as ClassNotFoundException leave the constructor unchecked, through
            // rethrow.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write "throw rethrow(th)".
        throw (T) x;
    }
}
