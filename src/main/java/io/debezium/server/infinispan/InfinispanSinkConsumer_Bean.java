/*
 * Describes the InfinispanSinkConsumer bean to the Quarkus ArC container, and builds, injects and
 * tears down its instances. The constructor loads the bean's seven types and three qualifiers by
 * class name and prepares two providers, one for Instance<StreamNameMapper> and one for
 * Instance<RemoteCache>. get(CreationalContext) runs create and doCreate, which build the
 * consumer, inject both lookups, call init and then connect, and finally record the instance in
 * the caller's context. destroy closes the instance and releases its context, and logs any failure
 * instead of throwing it. Equality rests only on the identifier string.
 */
package io.debezium.server.infinispan;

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

import org.jboss.logging.Logger;

public class InfinispanSinkConsumer_Bean implements InjectableBean, Supplier {
  private final Set types;
  private final Set qualifiers;
  /**
   * Provider for the customCache injection point; built once in the constructor and shared by
   * every doCreate.
   */
  private final Supplier cacheSupplier;
  /**
   * Provider for the customStreamNameMapper injection point; like cacheSupplier, it is set once
   * and only read afterwards.
   */
  private final Supplier streamNameMapperSupplier;

  public InfinispanSinkConsumer_Bean() {
    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      Set defaultQualifiers = Qualifiers.IP_DEFAULT_QUALIFIERS;
      Type[] mapperTypeArgs = new Type[1];
      // With initialize set to false, the class is resolved without running its static
      // initializers.
      mapperTypeArgs[0] = Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader());
      Class instanceClass = Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader());
      ParameterizedTypeImpl mapperInstanceType = new ParameterizedTypeImpl(instanceClass, mapperTypeArgs, null);
      Set mapperAnnotations = Set.of();
      // The mapper lookup uses the default qualifier set, while the cache lookup below uses its
      // own set.
      InstanceProvider mapperProvider = new InstanceProvider(mapperInstanceType, defaultQualifiers, null, mapperAnnotations, null, -1, false);
      this.streamNameMapperSupplier = new FixedValueSupplier(mapperProvider);
      // The cache lookup carries only the CustomConsumerBuilder qualifier and not the defaults, so
      // it matches only RemoteCache beans marked with that qualifier.
      HashSet cacheQualifiers = new HashSet();
      CustomConsumerBuilder_ArcAnnotationLiteral customConsumerBuilder = CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE;
      cacheQualifiers.add(customConsumerBuilder);
      Type[] cacheTypeArgs = new Type[1];
      cacheTypeArgs[0] = Class.forName("org.infinispan.client.hotrod.RemoteCache", false, Thread.currentThread().getContextClassLoader());
      Class cacheInstanceClass = Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader());
      ParameterizedTypeImpl cacheInstanceType = new ParameterizedTypeImpl(cacheInstanceClass, cacheTypeArgs, null);
      Set cacheAnnotations = Set.of();
      InstanceProvider cacheProvider = new InstanceProvider(cacheInstanceType, cacheQualifiers, null, cacheAnnotations, null, -1, false);
      this.cacheSupplier = new FixedValueSupplier(cacheProvider);
      // Holds seven entries, added in a different order from the list in the destroy message;
      // Sets.of builds a set, so the order of the array does not carry over to getTypes.
      Object[] beanTypes = new Object[7];
      Class consumerClass = Class.forName("io.debezium.server.infinispan.InfinispanSinkConsumer", false, classLoader);
      beanTypes[0] = consumerClass;
      Class sinkClass = Class.forName("io.debezium.server.api.DebeziumServerSink", false, classLoader);
      beanTypes[1] = sinkClass;
      Class configDescriptorClass = Class.forName("io.debezium.metadata.ConfigDescriptor", false, classLoader);
      beanTypes[2] = configDescriptorClass;
      Type[] consumerTypeArgs = new Type[1];
      Type[] eventTypeArgs = new Type[2];
      eventTypeArgs[0] = Object.class;
      eventTypeArgs[1] = Object.class;
      Class changeEventClass = Class.forName("io.debezium.engine.ChangeEvent", false, classLoader);
      ParameterizedTypeImpl changeEventType = new ParameterizedTypeImpl(changeEventClass, eventTypeArgs, null);
      consumerTypeArgs[0] = changeEventType;
      Class changeConsumerClass = Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, classLoader);
      ParameterizedTypeImpl changeConsumerType = new ParameterizedTypeImpl(changeConsumerClass, consumerTypeArgs, null);
      beanTypes[3] = changeConsumerType;
      Class metadataProviderClass = Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, classLoader);
      beanTypes[4] = metadataProviderClass;
      beanTypes[5] = Object.class;
      Class baseConsumerClass = Class.forName("io.debezium.server.BaseChangeConsumer", false, classLoader);
      beanTypes[6] = baseConsumerClass;
      this.types = Sets.of(beanTypes);
      Object[] beanQualifiers = new Object[3];
      beanQualifiers[0] = Default.Literal.INSTANCE;
      beanQualifiers[1] = Any.Literal.INSTANCE;
      // The @Named value agrees with the string returned by getName.
      Named_ArcAnnotationLiteral named = new Named_ArcAnnotationLiteral("infinispan");
      beanQualifiers[2] = named;
      this.qualifiers = Sets.of(beanQualifiers);
    } catch (Throwable e) {
      // Checked ClassNotFoundException from any Class.forName above leaves the constructor
      // unwrapped through rethrow.
      throw rethrow(e);
    }
  }

  /**
   * Sole basis of equals: any InjectableBean reporting this same string counts as equal to this
   * bean.
   */
  public String getIdentifier() {
    return "D-Y83OfYUkBdiqZV2SXC-ilkD-w";
  }

  public Object get() {
    return this;
  }

  private void doDestroy(InfinispanSinkConsumer instance, CreationalContext creationalContext) {
    ((InfinispanSinkConsumer)ClientProxy.unwrap(instance)).close();
    creationalContext.release();
  }

  public void destroy(InfinispanSinkConsumer instance, CreationalContext creationalContext) {
    try {
      doDestroy(instance, creationalContext);
    } catch (Throwable e) {
      Logger logger = UncaughtExceptions.LOGGER;
      if (logger.isDebugEnabled()) {
        // Failures are logged and never rethrown; with debug enabled the exception object goes to
        // the logger with its trace, otherwise only its toString is appended after ": ".
        logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.infinispan.InfinispanSinkConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"infinispan\")], target=io.debezium.server.infinispan.InfinispanSinkConsumer]", e);
      } else {
        StringBuilder message = (new StringBuilder()).append("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.infinispan.InfinispanSinkConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"infinispan\")], target=io.debezium.server.infinispan.InfinispanSinkConsumer]").append(": ");
        logger.error(message.append(e).toString());
      }
    }
  }

  /**
   * Bridges the untyped interface method to the typed overload; an argument of another type fails
   * with ClassCastException before close is reached.
   */
  public void destroy(Object instance, CreationalContext creationalContext) {
    destroy((InfinispanSinkConsumer)instance, creationalContext);
  }

  private InfinispanSinkConsumer doCreate(CreationalContext creationalContext) {
    try {
      InfinispanSinkConsumer instance = new InfinispanSinkConsumer();
      try {
        InjectableReferenceProvider provider = (InjectableReferenceProvider)this.streamNameMapperSupplier.get();
        // Each lookup gets its own child context under creationalContext, so the release in
        // doDestroy frees what both providers created.
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, creationalContext);
        Object mapper = provider.get(childContext);
        // The mapper field belongs to BaseChangeConsumer and is set by reflection against that
        // class.
        Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, mapper);
      } catch (RuntimeException e) {
        // Runtime failures are wrapped with the injection point in the message so the failing
        // lookup can be told from the cache one below.
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }

      try {
        InjectableReferenceProvider provider = (InjectableReferenceProvider)this.cacheSupplier.get();
        CreationalContextImpl childContext = CreationalContextImpl.child(provider, creationalContext);
        // customCache is assigned directly rather than by reflection; the cast to Instance holds
        // because the provider was built for Instance<RemoteCache>.
        instance.customCache = (Instance)provider.get(childContext);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<org.infinispan.client.hotrod.RemoteCache> io.debezium.server.infinispan.InfinispanSinkConsumer.customCache", e);
      }

      Class[] paramTypes = new Class[0];
      Object[] args = new Object[0];
      // The mapper comes first, then the cache, then init with no arguments, and connect last, so
      // init and connect both run with both fields already set.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", paramTypes, instance, args);
      instance.connect();
      return instance;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * Runtime exceptions pass through as they are, other exceptions become CreationException, and
   * Errors reach the outer catch and are rethrown unchanged.
   */
  public InfinispanSinkConsumer create(CreationalContext creationalContext) {
    try {
      try {
        return this.doCreate(creationalContext);
      } catch (Exception e) {
        if (e instanceof RuntimeException) {
          throw e;
        } else {
          throw new CreationException(e);
        }
      }
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  public InfinispanSinkConsumer get(CreationalContext creationalContext) {
    InfinispanSinkConsumer instance = this.create(creationalContext);
    // Records the new instance as a dependent in creationalContext before returning it.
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
    return InfinispanSinkConsumer.class;
  }

  public String getName() {
    return "infinispan";
  }

  /**
   * Always false, so the container never treats this bean as suppressed.
   */
  public boolean isSuppressed() {
    return false;
  }

  public boolean equals(Object other) {
    if (this == other) {
      return true;
    } else if (other == null) {
      return false;
    } else if (other instanceof InjectableBean) {
      InjectableBean otherBean = (InjectableBean)other;
      return "D-Y83OfYUkBdiqZV2SXC-ilkD-w".equals(otherBean.getIdentifier());
    } else {
      return false;
    }
  }

  public int hashCode() {
    // Constant for this class, so two beans that equals treats as the same always share a hash
    // code.
    return 1206266932;
  }

  public String toString() {
    return Beans.toString(this);
  }

  // Rethrows any throwable unchecked
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is erased, so any Throwable, checked or not, is thrown as it is; the
    // RuntimeException return type only lets callers write throw rethrow(e).
    throw (T)thrown;
  }
}
