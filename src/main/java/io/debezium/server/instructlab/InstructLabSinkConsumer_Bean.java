/*
 * Creates and destroys InstructLabSinkConsumer objects for the Quarkus ArC container, and
 * describes that bean's types, qualifiers and name so the container can match it to injection
 * points. The constructor loads every class it needs and prepares a provider for
 * Instance<StreamNameMapper>. create builds a consumer, writes that provider's result into the
 * customStreamNameMapper field, then runs init and then configure. destroy closes the consumer and
 * releases its creational context, and logs any failure instead of throwing it.
 */
package io.debezium.server.instructlab;

import io.debezium.server.BaseChangeConsumer;
import io.quarkus.arc.ClientProxy;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.FixedValueSupplier;
import io.quarkus.arc.impl.InstanceProvider;
import io.quarkus.arc.impl.ParameterizedTypeImpl;
import io.quarkus.arc.impl.Reflections;
import io.quarkus.arc.impl.Sets;
import io.quarkus.arc.impl.UncaughtExceptions;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.CreationException;
import jakarta.inject.Named_ArcAnnotationLiteral;

import java.lang.reflect.Type;
import java.util.Set;
import java.util.function.Supplier;

import org.jboss.logging.Logger;

public class InstructLabSinkConsumer_Bean
    implements InjectableBean, Supplier
{
  /**
   * Bean types used for type-safe resolution, including the parameterized
   * ChangeConsumer<ChangeEvent<Object, Object>>; built once and returned as is by getTypes.
   */
  private final Set types;

  private final Set qualifiers;

  /**
   * Always yields the same InstanceProvider, so every creation gets its StreamNameMapper reference
   * from the one provider built in the constructor.
   */
  private final Supplier injectProviderSupplier;

  public InstructLabSinkConsumer_Bean() {
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      Set defaultQualifiers = io.quarkus.arc.impl.Qualifiers.IP_DEFAULT_QUALIFIERS;
      // Classes are loaded through the thread context class loader with initialize set to false,
      // so their static initializers do not run here.
      Type[] instanceParams = new Type[]{ Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader()) };
      Type instanceType = new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), instanceParams, null);
      injectProviderSupplier = new FixedValueSupplier(new InstanceProvider(instanceType, defaultQualifiers, null, Set.of(), null, -1, false));
      types = Sets.of(Class.forName("io.debezium.server.api.DebeziumServerSink", false, cl), Class.forName("io.debezium.metadata.ConfigDescriptor", false, cl), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, cl), new Type[]{new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, cl), new Type[]{Object.class,Object.class},null)}, null), Class.forName("io.debezium.server.instructlab.InstructLabSinkConsumer", false, cl), Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, cl), Object.class, Class.forName("io.debezium.server.BaseChangeConsumer", false, cl));
      // @Default and @Any plus @Named("instructlab"), the same name getName returns.
      qualifiers = Sets.of(jakarta.enterprise.inject.Default.Literal.INSTANCE, new Named_ArcAnnotationLiteral("instructlab"), jakarta.enterprise.inject.Any.Literal.INSTANCE);
    } catch (Throwable t)  {
      // Any failure, such as a ClassNotFoundException from a missing class, leaves the constructor
      // unchanged through rethrow rather than wrapped.
      throw rethrow(t);
    }

  }

  public String getIdentifier() {
    return "xJrZmS8SYHgvhINc00PXRLfL9s0";
  }

  /**
   * As a Supplier, the bean hands out itself.
   */
  public Object get() {
    return this;
  }

  /**
   * The instance may be a client proxy, so unwrap gets the underlying consumer and close runs on
   * the real object. Only after close returns does release clean up the dependents recorded in
   * ctx.
   */
  private void doDestroy(InstructLabSinkConsumer instance, CreationalContext ctx) {
    ((InstructLabSinkConsumer) ClientProxy.unwrap(instance)).close();
    ctx.release();
  }

  public void destroy(InstructLabSinkConsumer instance, CreationalContext ctx) {
    try {
      doDestroy(instance, ctx);
    } catch (Throwable t) {
      Logger logger = UncaughtExceptions.LOGGER;
      // With debug logging on, the throwable is passed as the log cause so its stack trace is
      // printed; otherwise only its string form fills the trailing %s.
      if (logger.isDebugEnabled()) {
        logger.errorf(t, "Error occurred while destroying instance of %s bean [types=[%s], qualifiers=[%s], target=%s]", "CLASS",
        "io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.instructlab.InstructLabSinkConsumer, java.lang.Object",
        "@Any, @Default, @Named(\"instructlab\")",
        "io.debezium.server.instructlab.InstructLabSinkConsumer");
      }
      else {
        logger.errorf("Error occurred while destroying instance of %s bean [types=[%s], qualifiers=[%s], target=%s]: %s", "CLASS",
        "io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.instructlab.InstructLabSinkConsumer, java.lang.Object",
        "@Any, @Default, @Named(\"instructlab\")",
        "io.debezium.server.instructlab.InstructLabSinkConsumer", t);
      }
    }

  }

  /**
   * The cast happens outside the logging try block, so an argument of another type fails with
   * ClassCastException instead of being logged.
   */
  public void destroy(Object instance, CreationalContext ctx) {
    destroy((InstructLabSinkConsumer) instance, ctx);
  }

  private InstructLabSinkConsumer doCreate(CreationalContext ctx) {
    try {
      InstructLabSinkConsumer instance = new InstructLabSinkConsumer();
      try {
        InjectableReferenceProvider mapperProvider = (InjectableReferenceProvider) injectProviderSupplier.get();
        // The reference is obtained in a child of ctx, which ties its lifetime to this consumer's
        // context.
        Object mapper = mapperProvider.get(CreationalContextImpl.child(mapperProvider, ctx));
        // Written by reflection to the field declared on BaseChangeConsumer; a RuntimeException
        // here is wrapped with a message naming that injection point.
        Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", instance, mapper);
      }
      catch (RuntimeException runtimeException) {
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", runtimeException);
      }

      // init is invoked only after the field is written, and configure only after init, so each
      // step sees the state the earlier ones left.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[]{}, instance, new Object[]{});
      instance.configure();
      return instance;
    } catch (Throwable t)  {
      throw rethrow(t);
    }

  }

  public InstructLabSinkConsumer create(CreationalContext ctx) {
    try {
      try {
        return doCreate(ctx);
      } catch (Exception e) {
        // RuntimeExceptions pass through unchanged, and checked exceptions, which doCreate
        // rethrows as they are, become a CreationException. Errors skip this catch and reach the
        // outer rethrow untouched.
        if (e instanceof RuntimeException) {
          throw (RuntimeException) e;
        }
        else {
          throw new CreationException(e);
        }
      }
    } catch (Throwable t)  {
      throw rethrow(t);
    }

  }

  /**
   * Makes a new consumer on every call and registers it with ctx as a dependent of its parent.
   */
  public InstructLabSinkConsumer get(CreationalContext ctx) {
      InstructLabSinkConsumer instance = this.create(ctx);
      CreationalContextImpl.addDependencyToParent(this, instance, ctx);
      return instance;
  }

  public Set getTypes() {
      return this.types;
  }

  public Set getQualifiers() {
      return this.qualifiers;
  }

  public Class getBeanClass() {
      return InstructLabSinkConsumer.class;
  }

  public String getName() {
      return "instructlab";
  }

  public boolean isSuppressed() {
      return false;
  }

  /**
   * Two beans are equal when they are the same object or both are InjectableBeans reporting the
   * identifier returned by getIdentifier; null and other types give false.
   */
  public boolean equals(Object o) {
      if (this != o) {
          if (o == null) {
              return false;
          }
          if (!(o instanceof InjectableBean)) {
              return false;
          }
          if (!"xJrZmS8SYHgvhINc00PXRLfL9s0".equals(((InjectableBean) o).getIdentifier())) {
              return false;
          }

      }

      return true;
  }

  /**
   * A fixed value that depends on no state, so it never changes over the bean's life.
   */
  public int hashCode() {
      return -289271809;
  }

  public String toString() {
      return Beans.toString(this);
  }

  // Throws the given throwable unchanged, even if it is a checked exception
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased at runtime, so the throwable propagates as it is while the
      // compiler treats it as unchecked; the RuntimeException return type lets callers write throw
      // rethrow(t).
      throw (T) thrown;
  }

}
