/*
 * Registers PubSubChangeConsumer with the Arc container under the bean types and qualifiers built
 * in the constructor, including the name "pubsub". When the container needs an instance, create
 * builds the consumer and fills its two Instance injection points: the stream name mapper and the
 * custom publisher builder. It then calls BaseChangeConsumer's init and then connect, strictly in
 * that order. destroy closes the unwrapped instance and releases its creational context, and logs
 * any failure instead of throwing it. Bean identity rests on the identifier string, which is all
 * that equals compares.
 */
package io.debezium.server.pubsub;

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

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.Any;
import jakarta.enterprise.inject.Default;
import jakarta.inject.Named_ArcAnnotationLiteral;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Bean for {@link io.debezium.server.pubsub.PubSubChangeConsumer},
 * manageable by Arc.
 */
public class PubSubChangeConsumer_Bean implements InjectableBean<PubSubChangeConsumer>, Supplier<InjectableBean<PubSubChangeConsumer>> {

    /**
     * The container matches these qualifier literals at injection points: Default, Any and Named
     * "pubsub". getQualifiers returns this set as is.
     */
    private final java.util.Set qualifiers;
    /**
     * Every type the bean can be injected as, including the parameterized
     * ChangeConsumer<ChangeEvent<Object, Object>>. Type-safe resolution is checked against this
     * set.
     */
    private final java.util.Set types;
    /**
     * Provider for the Instance<StreamNameMapper> injection point with default qualifiers. It is
     * built once in the constructor and reused for every consumer this bean creates.
     */
    private final java.util.function.Supplier customStreamNameMapper_Instance;
    /**
     * Provider for the Instance<PublisherBuilder> injection point. It is qualified by the
     * CustomConsumerBuilder literal, so only beans carrying that qualifier are offered.
     */
    private final java.util.function.Supplier customPublisherBuilder_Instance;

    public PubSubChangeConsumer_Bean() {
        try {
            // Classes are loaded by name through the thread context class loader with initialize
            // set to false, so no static initializer runs here. A missing class throws
            // ClassNotFoundException, which is caught below.
            this.types = Sets.of(
                Class.forName("io.debezium.server.pubsub.PubSubChangeConsumer",false,Thread.currentThread().getContextClassLoader()),
                Class.forName("io.debezium.server.api.DebeziumServerSink",false,Thread.currentThread().getContextClassLoader()),
                Class.forName("io.debezium.metadata.ConfigDescriptor",false,Thread.currentThread().getContextClassLoader()),
                new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer",false,Thread.currentThread().getContextClassLoader()),new java.lang.reflect.Type[] {new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent",false,Thread.currentThread().getContextClassLoader()),new java.lang.reflect.Type[] {java.lang.Object.class,java.lang.Object.class},null)},null),
                Class.forName("io.debezium.metadata.ComponentMetadataProvider",false,Thread.currentThread().getContextClassLoader()),
                java.lang.Object.class,
                Class.forName("io.debezium.server.BaseChangeConsumer",false,Thread.currentThread().getContextClassLoader())
            );
            this.qualifiers = Sets.of(
                Default.Literal.INSTANCE,
                Any.Literal.INSTANCE,
                new Named_ArcAnnotationLiteral("pubsub")
            );
            this.customStreamNameMapper_Instance = new FixedValueSupplier(new InstanceProvider(
                new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance",false,Thread.currentThread().getContextClassLoader()),new java.lang.reflect.Type[] {Class.forName("io.debezium.server.StreamNameMapper",false,Thread.currentThread().getContextClassLoader())},null),
                Qualifiers.IP_DEFAULT_QUALIFIERS,
                null,
                Set.of(
                    
                ),
                null,
                -1,
                false
            ));
            // The qualifier set here holds just the CustomConsumerBuilder literal, unlike the
            // shared default qualifiers used for the stream name mapper.
            this.customPublisherBuilder_Instance = new FixedValueSupplier(new InstanceProvider(
                new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance",false,Thread.currentThread().getContextClassLoader()),new java.lang.reflect.Type[] {Class.forName("io.debezium.server.pubsub.PubSubChangeConsumer$PublisherBuilder",false,Thread.currentThread().getContextClassLoader())},null),
                new HashSet<java.lang.annotation.Annotation>(java.util.Arrays.<java.lang.annotation.Annotation>asList(CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE)),
                null,
                Set.of(
                    
                ),
                null,
                -1,
                false
            ));
        } catch (Throwable e) {
            // Checked exceptions such as ClassNotFoundException leave the constructor unwrapped
            // and undeclared, because sneakyThrow rethrows the original throwable.
            throw sneakyThrow(e);
        }
    }

    /**
     * Unchecked failures from doCreate pass through unchanged, and any other Exception is wrapped
     * in CreationException.
     */
    @Override
    public PubSubChangeConsumer create(CreationalContext creationalContext) {
        try {
            return doCreate(creationalContext);
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new jakarta.enterprise.inject.CreationException(e);
            }
        }
    }

    /**
     * Both injection points are filled before init and connect run, so those methods can read
     * customStreamNameMapper and customPublisherBuilder. An exception at any step means the partly
     * built instance is never returned.
     */
    private PubSubChangeConsumer doCreate(CreationalContext creationalContext) {
        PubSubChangeConsumer instance = new PubSubChangeConsumer();
        try {
            Object customStreamNameMapper_Object = customStreamNameMapper_Instance.get();
            // A child creational context ties whatever the Instance later creates to the caller's
            // context. Releasing that context in doDestroy therefore also destroys those
            // dependents.
            CreationalContextImpl customStreamNameMapper_CreationalContext = CreationalContextImpl.child(((InjectableReferenceProvider)customStreamNameMapper_Object), creationalContext);
            Object customStreamNameMapper_ChildObject = ((InjectableReferenceProvider)customStreamNameMapper_Object).get(customStreamNameMapper_CreationalContext);
            // The field is declared on BaseChangeConsumer and written by reflection, whereas
            // customPublisherBuilder below is assigned directly on the instance.
            Reflections.writeField(io.debezium.server.BaseChangeConsumer.class, "customStreamNameMapper", instance, customStreamNameMapper_ChildObject);
        } catch (RuntimeException e) {
            // The message names the failing injection point and keeps the original exception as
            // the cause.
            throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
        }
        try {
            Object customPublisherBuilder_Object = customPublisherBuilder_Instance.get();
            CreationalContextImpl customPublisherBuilder_CreationalContext = CreationalContextImpl.child(((InjectableReferenceProvider)customPublisherBuilder_Object), creationalContext);
            Object customPublisherBuilder_ChildObject = ((InjectableReferenceProvider)customPublisherBuilder_Object).get(customPublisherBuilder_CreationalContext);
            instance.customPublisherBuilder = ((jakarta.enterprise.inject.Instance)customPublisherBuilder_ChildObject);
        } catch (RuntimeException e) {
            throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.pubsub.PubSubChangeConsumer$PublisherBuilder> io.debezium.server.pubsub.PubSubChangeConsumer.customPublisherBuilder", e);
        }
        // init, a no-argument method of BaseChangeConsumer, is invoked reflectively after both
        // injections and before connect.
        Reflections.invokeMethod(io.debezium.server.BaseChangeConsumer.class, "init", new Class[] {}, instance, new Object[] {});
        // connect runs last, so a consumer is returned only after injection and init have
        // succeeded.
        instance.connect();
        return instance;
    }

    /**
     * Failures while destroying never propagate. With debug logging enabled the whole throwable is
     * logged, otherwise only its string form is appended to the message.
     */
    @Override
    public void destroy(PubSubChangeConsumer instance, CreationalContext creationalContext) {
        try {
            doDestroy(instance, creationalContext);
        } catch (Throwable e) {
            if (io.quarkus.arc.impl.UncaughtExceptions.LOGGER.isDebugEnabled()) {
                io.quarkus.arc.impl.UncaughtExceptions.LOGGER.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.pubsub.PubSubChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"pubsub\")], target=io.debezium.server.pubsub.PubSubChangeConsumer]", e);
            } else {
                io.quarkus.arc.impl.UncaughtExceptions.LOGGER.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.pubsub.PubSubChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"pubsub\")], target=io.debezium.server.pubsub.PubSubChangeConsumer]: " + e);
            }
        }
    }

    /**
     * The instance may be a client proxy, so it is unwrapped before close is called on the real
     * object. The context is released afterwards, so dependents created through the injected
     * Instances outlive the close call.
     */
    private void doDestroy(PubSubChangeConsumer instance, CreationalContext creationalContext) {
        ((PubSubChangeConsumer) ClientProxy.unwrap(instance)).close();
        creationalContext.release();
    }

    /**
     * Creates the consumer and records it as a dependent of the caller's context, so it is
     * destroyed when that context is released.
     */
    @Override
    public PubSubChangeConsumer get(CreationalContext creationalContext) {
        PubSubChangeConsumer instance = create(creationalContext);
        CreationalContextImpl.addDependencyToParent(this, instance, creationalContext);
        return instance;
    }

    @Override
    public Class getBeanClass() {
        return PubSubChangeConsumer.class;
    }

    @Override
    public Set getQualifiers() {
        return qualifiers;
    }

    @Override
    public Set getTypes() {
        return types;
    }

    /**
     * Fixed identifier of this bean, and the only thing equals compares.
     */
    @Override
    public String getIdentifier() {
        return "9-olP-2klhR6jyjSG9Y9tI-WdOM";
    }

    public String getName() {
        return "pubsub";
    }

    @Override
    public boolean isSuppressed() {
        return false;
    }

    /**
     * Supplier view that returns this bean itself.
     */
    @Override
    public InjectableBean get() {
        return this;
    }

    /**
     * Another object is equal when it is an InjectableBean with the same identifier. Bean class,
     * types and qualifiers are not compared.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InjectableBean)) {
            return false;
        }
        InjectableBean bean = (InjectableBean) other;
        if (!getIdentifier().equals(bean.getIdentifier())) {
            return false;
        }
        return true;
    }

    /**
     * Constant for the class, so any two instances of this bean, which are also equal by
     * identifier, hash alike.
     */
    @Override
    public int hashCode() {
        return -378010574;
    }

    @Override
    public String toString() {
        return Beans.toString(this);
    }

    // Rethrows any throwable unchanged without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at runtime, so the original throwable is thrown
        // unchanged. The declared RuntimeException return type only lets callers write throw
        // sneakyThrow(e).
        throw (T) thrown;
    }

}
