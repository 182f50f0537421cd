/*
 * Registers NatsStreamingChangeConsumer with the Quarkus ArC container as a CDI bean and builds
 * and tears down its instances. The constructor loads the bean's types, its qualifiers and two
 * Instance providers by class name through the thread context class loader. get(CreationalContext)
 * calls create. That constructs the consumer, injects an Instance<StreamNameMapper> and an
 * Instance<StreamingConnection> restricted to the CustomConsumerBuilder qualifier, then runs
 * BaseChangeConsumer.init and connect, in that order. destroy closes the unwrapped instance,
 * releases its creational context and logs any failure instead of throwing it.
 */
package io.debezium.server.nats.streaming;

import io.debezium.server.BaseChangeConsumer;
import io.debezium.server.CustomConsumerBuilder_ArcAnnotationLiteral;
import io.nats.streaming.StreamingConnection;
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

import org.jboss.logging.Logger;

public class NatsStreamingChangeConsumer_Bean implements InjectableBean<Object>, Supplier<Object> {
  /**
   * Identity of this bean: equals compares only this string against another bean's getIdentifier.
   */
  private static final String NATS_STREAMING_CHANGE_CONSUMER_BEAN_IDENTIFIER = "lU9GvANPHa8tmgrhLxTR1sfnYhw";

  private final Set<Type> types;
  private final Set<Annotation> qualifiers;
  /**
   * Yields the provider for the Instance<StreamNameMapper> that doCreate writes into
   * BaseChangeConsumer.customStreamNameMapper; the fixed-value supplier hands back the same
   * provider on every call.
   */
  private final Supplier<InjectableReferenceProvider<Object>> streamNameMapperProviderSupplier;
  /**
   * Yields the provider for the Instance<StreamingConnection> assigned to
   * customStreamingConnection, looked up with the CustomConsumerBuilder qualifier instead of the
   * default ones.
   */
  private final Supplier<InjectableReferenceProvider<Object>> streamingConnectionProviderSupplier;

  public NatsStreamingChangeConsumer_Bean() {
    // Classes are loaded with initialize=false, so no static initializer runs here; a
    // ClassNotFoundException leaves unchecked through rethrow$.
    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      streamNameMapperProviderSupplier = new FixedValueSupplier<InjectableReferenceProvider<Object>>(new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())), Qualifiers.IP_DEFAULT_QUALIFIERS, null, Set.of(), null, -1, false));
      // Only CustomConsumerBuilder is added, so the connection lookup matches just beans carrying
      // that qualifier, unlike the mapper lookup, which uses the default injection-point
      // qualifiers.
      Set<Annotation> connectionQualifiers = new HashSet<>();
      connectionQualifiers.add(CustomConsumerBuilder_ArcAnnotationLiteral.INSTANCE);
      streamingConnectionProviderSupplier = new FixedValueSupplier<InjectableReferenceProvider<Object>>(new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), Class.forName("io.nats.streaming.StreamingConnection", false, Thread.currentThread().getContextClassLoader())), connectionQualifiers, null, Set.of(), null, -1, false));
      // Bean types the container matches injection points against: the consumer class, its
      // supertypes and interfaces, and ChangeConsumer<ChangeEvent<Object,Object>>.
      types = Sets.of(Class.forName("io.debezium.server.nats.streaming.NatsStreamingChangeConsumer", false, classLoader), Class.forName("io.debezium.server.api.DebeziumServerSink", false, classLoader), Class.forName("io.debezium.metadata.ConfigDescriptor", false, classLoader), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, classLoader), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, classLoader), Object.class, Object.class)), Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, classLoader), Object.class, Class.forName("io.debezium.server.BaseChangeConsumer", false, classLoader));
      // Named("nats-streaming") lets the sink be looked up by that name, while Default and Any
      // also let it satisfy unqualified lookups.
      qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("nats-streaming"));
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  @Override
  public String getIdentifier() {
    return NATS_STREAMING_CHANGE_CONSUMER_BEAN_IDENTIFIER;
  }

  @Override
  public Object get() {
    return this;
  }

  /**
   * The proxy is unwrapped so close runs on the real consumer. The context is released after
   * close, so the Instance handles created as its dependents are destroyed once the consumer has
   * shut down.
   */
  private void doDestroy(NatsStreamingChangeConsumer instance, CreationalContext<NatsStreamingChangeConsumer> creationalContext) {
    ClientProxy.unwrap(instance).close();
    creationalContext.release();
  }

  public void destroy(NatsStreamingChangeConsumer instance, CreationalContext<NatsStreamingChangeConsumer> creationalContext) {
    try {
      doDestroy(instance, creationalContext);
    } catch (Throwable t) {
      Logger logger = UncaughtExceptions.LOGGER;
      // Failures are swallowed so one bean's destruction cannot abort the rest. The full stack
      // trace is logged only with debug enabled; otherwise only the exception's toString is
      // logged.
      String message = "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.nats.streaming.NatsStreamingChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"nats-streaming\")], target=io.debezium.server.nats.streaming.NatsStreamingChangeConsumer]";
      if (logger.isDebugEnabled()) {
        logger.error(message, t);
      } else {
        logger.error(message + ": " + t);
      }
    }
  }

  @Override
  public void destroy(Object instance, CreationalContext creationalContext) {
    // The cast happens before the typed destroy's try block, so an object of another class fails
    // with ClassCastException rather than being logged.
    destroy((NatsStreamingChangeConsumer) instance, creationalContext);
  }

  private NatsStreamingChangeConsumer doCreate(CreationalContext<NatsStreamingChangeConsumer> creationalContext) {
    try {
      // Fields are injected after construction, so the consumer's constructor cannot see either
      // Instance handle.
      NatsStreamingChangeConsumer instance = new NatsStreamingChangeConsumer();
      try {
        InjectableReferenceProvider<Object> provider = streamNameMapperProviderSupplier.get();
        // A child of the caller's context, so the injected Instance is released together with the
        // consumer.
        CreationalContextImpl<?> ctx = CreationalContextImpl.child(provider, creationalContext)
        ;
        Object injectedInstance = provider.get((CreationalContext<Object>) ctx);
        // Written reflectively into the field BaseChangeConsumer declares, whereas the connection
        // handle below is assigned directly.
        Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, injectedInstance);
      } catch (RuntimeException e) {
        // The message names the injection point that failed; the original exception stays as the
        // cause.
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }
      try {
        InjectableReferenceProvider<Object> provider = streamingConnectionProviderSupplier.get();
        CreationalContextImpl<?> ctx = CreationalContextImpl.child(provider, creationalContext)
        ;
        Object injectedInstance = provider.get((CreationalContext<Object>) ctx);
        instance.customStreamingConnection = (Instance<StreamingConnection>) injectedInstance;
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.nats.streaming.StreamingConnection> io.debezium.server.nats.streaming.NatsStreamingChangeConsumer.customStreamingConnection", e);
      }
      // Runs only after both handles are set, and init runs before connect.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class<?>[] {}, instance, new Object[] {});
      instance.connect();
      return instance;
    } catch (Throwable t) {
      // Checked throwables pass through unwrapped here and are turned into CreationException by
      // create.
      throw rethrow$(t);
    }
  }

  @Override
  public NatsStreamingChangeConsumer create(CreationalContext creationalContext) {
    try {
      return doCreate(creationalContext);
    } catch (Exception e) {
      // Runtime exceptions keep their type; only checked exceptions get wrapped.
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new CreationException(e);
    }
  }

  @Override
  public NatsStreamingChangeConsumer get(CreationalContext creationalContext) {
    NatsStreamingChangeConsumer instance = create(creationalContext);
    // Recording the instance as a dependent of the parent context means releasing that parent
    // later destroys this consumer.
    CreationalContextImpl.addDependencyToParent(NatsStreamingChangeConsumer_Bean.this, instance, creationalContext);
    return instance;
  }

  public Set<Type> getTypes() {
    return types;
  }

  public Set<Annotation> getQualifiers() {
    return qualifiers;
  }

  public Class<?> getBeanClass() {
    return NatsStreamingChangeConsumer.class;
  }

  public String getName() {
    return "nats-streaming";
  }

  public boolean isSuppressed() {
    return false;
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null) {
      return false;
    }
    if (o instanceof InjectableBean) {
      InjectableBean<?> other = (InjectableBean<?>) o;
      // Any InjectableBean with the same identifier counts as equal, whatever its class.
      return NATS_STREAMING_CHANGE_CONSUMER_BEAN_IDENTIFIER.equals(other.getIdentifier());
    }
    return false;
  }

  public int hashCode() {
    // A fixed value keeps hashCode consistent with the identifier-based equals.
    return -416269589;
  }

  public String toString() {
    return Beans.toString(NatsStreamingChangeConsumer_Bean.this);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // T is inferred as an unchecked type at each call, so callers need no throws clause, yet the
    // original throwable is thrown unchanged. The return type only lets callers write throw
    // rethrow$(t).
    throw (T) thrown;
  }
}
