/*
 * Registers PravegaChangeConsumer with the Quarkus ArC container as a CDI bean named "pravega" and
 * manages its lifecycle. The constructor resolves the bean types, qualifiers and one
 * Instance<StreamNameMapper> provider by class name. create builds the consumer, writes that
 * Instance into BaseChangeConsumer.customStreamNameMapper, then calls BaseChangeConsumer.init
 * followed by the consumer's constructor method. destroy closes the unwrapped instance, releases
 * its creational context and only logs a failure.
 */
package io.debezium.server.pravega;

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

import org.jboss.logging.Logger;

public class PravegaChangeConsumer_Bean implements InjectableBean<Object>, Supplier<Object> {
  /**
   * Equality between beans rests solely on this identifier.
   */
  private static final String PRAVEGA_CHANGE_CONSUMER_BEAN_IDENTIFIER = "pWAZwwNJKB_D2Iz3fGEnpzKBJXI";

  private final Set<Type> types;
  private final Set<Annotation> qualifiers;
  /**
   * Fixed supplier of the provider whose Instance<StreamNameMapper> doCreate injects, built with
   * the default injection-point qualifiers.
   */
  private final Supplier<InjectableReferenceProvider<Object>> streamNameMapperProviderSupplier;

  public PravegaChangeConsumer_Bean() {
    try {
      ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
      // Classes are loaded without initialization; a missing class is rethrown unchecked through
      // rethrow$.
      streamNameMapperProviderSupplier = new FixedValueSupplier<InjectableReferenceProvider<Object>>(new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())), Qualifiers.IP_DEFAULT_QUALIFIERS, null, Set.of(), null, -1, false));
      // Types the container matches injection points against, including
      // ChangeConsumer<ChangeEvent<Object,Object>> and every supertype of PravegaChangeConsumer.
      types = Sets.of(Class.forName("io.debezium.server.api.DebeziumServerSink", false, classLoader), Class.forName("io.debezium.metadata.ConfigDescriptor", false, classLoader), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, classLoader), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, classLoader), Object.class, Object.class)), Class.forName("io.debezium.server.pravega.PravegaChangeConsumer", false, classLoader), Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, classLoader), Object.class, Class.forName("io.debezium.server.BaseChangeConsumer", false, classLoader));
      // Named("pravega") lets the sink be chosen by name, while Default and Any also let it
      // satisfy unqualified lookups.
      qualifiers = Sets.of(Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("pravega"));
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  @Override
  public String getIdentifier() {
    return PRAVEGA_CHANGE_CONSUMER_BEAN_IDENTIFIER;
  }

  @Override
  public Object get() {
    return this;
  }

  /**
   * close runs on the unwrapped object, not a proxy; the context is released afterwards, so the
   * injected Instance outlives the close call.
   */
  private void doDestroy(PravegaChangeConsumer instance, CreationalContext<PravegaChangeConsumer> creationalContext) {
    ClientProxy.unwrap(instance).close();
    creationalContext.release();
  }

  public void destroy(PravegaChangeConsumer instance, CreationalContext<PravegaChangeConsumer> creationalContext) {
    try {
      doDestroy(instance, creationalContext);
    } catch (Throwable t) {
      Logger logger = UncaughtExceptions.LOGGER;
      // Errors are logged and swallowed, so shutdown continues past a failing close. The stack
      // trace is logged only with debug enabled.
      String message = "Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.pravega.PravegaChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"pravega\")], target=io.debezium.server.pravega.PravegaChangeConsumer]";
      if (logger.isDebugEnabled()) {
        logger.error(message, t);
      } else {
        logger.error(message + ": " + t);
      }
    }
  }

  @Override
  public void destroy(Object instance, CreationalContext creationalContext) {
    // A non-PravegaChangeConsumer argument fails in this cast, outside the logging try block.
    destroy((PravegaChangeConsumer) instance, creationalContext);
  }

  private PravegaChangeConsumer doCreate(CreationalContext<PravegaChangeConsumer> creationalContext) {
    try {
      // The mapper is injected after construction, so it is not yet set while the Java constructor
      // runs.
      PravegaChangeConsumer instance = new PravegaChangeConsumer();
      try {
        InjectableReferenceProvider<Object> provider = streamNameMapperProviderSupplier.get();
        CreationalContextImpl<?> ctx = CreationalContextImpl.child(provider, creationalContext)
        ;
        Object injectedInstance = provider.get((CreationalContext<Object>) ctx);
        // Set reflectively on the field declared in BaseChangeConsumer; a failure is rewrapped
        // with the injection point's name.
        Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, injectedInstance);
      } catch (RuntimeException e) {
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }
      // Order matters: the field is set before init, and init runs before constructor(), so
      // constructor() sees the base class already initialized.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class<?>[] {}, instance, new Object[] {});
      instance.constructor();
      return instance;
    } catch (Throwable t) {
      throw rethrow$(t);
    }
  }

  @Override
  public PravegaChangeConsumer create(CreationalContext creationalContext) {
    try {
      return doCreate(creationalContext);
    } catch (Exception e) {
      if (e instanceof RuntimeException) {
        throw (RuntimeException) e;
      }
      throw new CreationException(e);
    }
  }

  @Override
  public PravegaChangeConsumer get(CreationalContext creationalContext) {
    PravegaChangeConsumer instance = create(creationalContext);
    // Records the consumer as a dependent of the parent context, so releasing the parent also
    // destroys it.
    CreationalContextImpl.addDependencyToParent(PravegaChangeConsumer_Bean.this, instance, creationalContext);
    return instance;
  }

  public Set<Type> getTypes() {
    return types;
  }

  public Set<Annotation> getQualifiers() {
    return qualifiers;
  }

  public Class<?> getBeanClass() {
    return PravegaChangeConsumer.class;
  }

  public String getName() {
    return "pravega";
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
      // Any InjectableBean reporting the same identifier is equal, regardless of its class.
      return PRAVEGA_CHANGE_CONSUMER_BEAN_IDENTIFIER.equals(other.getIdentifier());
    }
    return false;
  }

  public int hashCode() {
    // A constant hash stays consistent with the identifier-based equals.
    return 1138008296;
  }

  public String toString() {
    return Beans.toString(PravegaChangeConsumer_Bean.this);
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    // The unchecked cast lets a checked throwable escape without a throws clause; callers write
    // throw rethrow$(t) only to satisfy flow analysis.
    throw (T) thrown;
  }
}
