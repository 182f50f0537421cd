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
    private final Supplier injectProviderSupplier1;
    private final Supplier injectProviderSupplier2;

    @Override // io.quarkus.arc.InjectableBean
    public String getIdentifier() {
        return "97HJL1dH90B7xsqqlfazCjCXbmg";
    }

    @Override // java.util.function.Supplier
    public Object get() {
        return this;
    }

    private void doDestroy(KafkaChangeConsumer instance, CreationalContext ctx) {
        ((KafkaChangeConsumer) ClientProxy.unwrap(instance)).close();
        ctx.release();
    }

    public void destroy(KafkaChangeConsumer instance, CreationalContext ctx) {
        try {
            doDestroy(instance, ctx);
        } catch (Throwable e) {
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
        destroy((KafkaChangeConsumer) instance, ctx);
    }

    private KafkaChangeConsumer doCreate(CreationalContext creationalContext) {
        try {
            KafkaChangeConsumer beanInstance = new KafkaChangeConsumer();
            try {
                InjectableReferenceProvider injectableReferenceProvider = (InjectableReferenceProvider) injectProviderSupplier1.get();
                CreationalContextImpl child = CreationalContextImpl.child(injectableReferenceProvider, creationalContext);
                Object obj = injectableReferenceProvider.get(child);
                Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", beanInstance, obj);
            } catch (RuntimeException e) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
            }
            try {
                InjectableReferenceProvider injectableReferenceProvider2 = (InjectableReferenceProvider) injectProviderSupplier2.get();
                CreationalContextImpl child2 = CreationalContextImpl.child(injectableReferenceProvider2, creationalContext);
                Object obj2 = injectableReferenceProvider2.get(child2);
                beanInstance.customKafkaProducer = (Instance) obj2;
            } catch (RuntimeException e2) {
                throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<org.apache.kafka.clients.producer.KafkaProducer<java.lang.Object, java.lang.Object>> io.debezium.server.kafka.KafkaChangeConsumer.customKafkaProducer", e2);
            }
            Class[] clsArr = new Class[0];
            Object[] objArr = new Object[0];
            Reflections.invokeMethod(BaseChangeConsumer.class, "init", clsArr, beanInstance, objArr);
            beanInstance.start();
            return beanInstance;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    @Override // io.quarkus.arc.InjectableBean
    public KafkaChangeConsumer create(CreationalContext creationalContext) {
        try {
            return doCreate(creationalContext);
        } catch (Exception e3) {
            if (e3 instanceof RuntimeException) {
                throw (RuntimeException) e3;
            }
            throw new CreationException(e3);
        }
    }

    @Override // io.quarkus.arc.InjectableBean
    public KafkaChangeConsumer get(CreationalContext creationalContext) {
        KafkaChangeConsumer instance = create(creationalContext);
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
        return -1753413091;
    }

    public String toString() {
        return Beans.toString(this);
    }

    public KafkaChangeConsumer_Bean() {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            Set qualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
            Class cls = Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader());
            ParameterizedTypeImpl parameterizedTypeImpl = new ParameterizedTypeImpl((Type) Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new Type[]{cls}, (Type) null);
            Set of = Set.of();
            Set set = qualifiers;
            InstanceProvider instanceProvider = new InstanceProvider(parameterizedTypeImpl, set, null, of, null, -1, false);
            Supplier providerSupplier = new FixedValueSupplier(instanceProvider);
            this.injectProviderSupplier1 = providerSupplier;
            HashSet hashSet = new HashSet();
            CustomConsumerBuilder_ArcAnnotationLiteral customConsumerBuilderAnnotationLiteral = CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE;
            hashSet.add(customConsumerBuilderAnnotationLiteral);
            Type[] typeArr = new Type[1];
            Type[] typeArr2 = new Type[2];
            typeArr2[0] = Object.class;
            typeArr2[1] = Object.class;
            typeArr[0] = new ParameterizedTypeImpl((Type) Class.forName("org.apache.kafka.clients.producer.KafkaProducer", false, Thread.currentThread().getContextClassLoader()), typeArr2, (Type) null);
            ParameterizedTypeImpl parameterizedTypeImpl2 = new ParameterizedTypeImpl((Type) Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), typeArr, (Type) null);
            Set of2 = Set.of();
            HashSet hashSet2 = hashSet;
            InstanceProvider instanceProvider2 = new InstanceProvider(parameterizedTypeImpl2, hashSet2, null, of2, null, -1, false);
            Supplier providerSupplier2 = new FixedValueSupplier(instanceProvider2);
            this.injectProviderSupplier2 = providerSupplier2;
            Object[] objArr = new Object[7];
            objArr[0] = Class.forName("io.debezium.server.api.DebeziumServerSink", false, contextClassLoader);
            objArr[1] = Class.forName("io.debezium.metadata.ConfigDescriptor", false, contextClassLoader);
            Type[] typeArr3 = new Type[1];
            Type[] typeArr4 = new Type[2];
            typeArr4[0] = Object.class;
            typeArr4[1] = Object.class;
            typeArr3[0] = new ParameterizedTypeImpl((Type) Class.forName("io.debezium.engine.ChangeEvent", false, contextClassLoader), typeArr4, (Type) null);
            objArr[2] = new ParameterizedTypeImpl((Type) Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, contextClassLoader), typeArr3, (Type) null);
            objArr[3] = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, contextClassLoader);
            objArr[4] = Class.forName("io.debezium.server.kafka.KafkaChangeConsumer", false, contextClassLoader);
            objArr[5] = Object.class;
            objArr[6] = Class.forName("io.debezium.server.BaseChangeConsumer", false, contextClassLoader);
            this.types = Sets.of(objArr);
            this.qualifiers = Sets.of(new Object[]{Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("kafka")});
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }
}
