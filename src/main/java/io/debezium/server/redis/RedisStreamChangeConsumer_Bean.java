/*
 * Builds, hands out and tears down the `redis`-named stream change consumer for the container. The
 * constructor resolves the bean's lookup types and qualifiers through the thread context class
 * loader. It also prepares one reusable provider of an `Instance` of `StreamNameMapper`. Creating
 * a bean makes a new consumer, writes that `Instance` into a private base-class field
 * reflectively, runs the base `init`, then calls `connect`. `get` has no scope lookup, so each
 * call yields a new consumer tied to the caller's context. `destroy` closes the real instance and
 * releases its context, logging any failure instead of throwing it.
 */
package io.debezium.server.redis;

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

/*
 * ArC generated injectable bean.
 */
public class RedisStreamChangeConsumer_Bean implements InjectableBean, Supplier {
  /**
   * Types the bean can be looked up by, including the parameterized
   * `ChangeConsumer<ChangeEvent<Object, Object>>`, so generic injection points also match.
   */
  private final Set types;
  private final Set qualifiers;
  private final Supplier instanceProviderSupplier;

  public RedisStreamChangeConsumer_Bean(){
    try {
      // `Class.forName` with `false` loads each type through this loader without running its
      // static initializers.
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      {
        this.types = Sets.of(new Object[]{Class.forName("io.debezium.server.api.DebeziumServerSink", false, cl), Class.forName("io.debezium.metadata.ConfigDescriptor", false, cl), new ParameterizedTypeImpl(Class.forName("io.debezium.engine.DebeziumEngine$ChangeConsumer", false, cl), new Type[]{new ParameterizedTypeImpl(Class.forName("io.debezium.engine.ChangeEvent", false, cl), new Type[]{Object.class, Object.class}, null)}, null), Class.forName("io.debezium.server.redis.RedisStreamChangeConsumer", false, cl), Class.forName("io.debezium.metadata.ComponentMetadataProvider", false, cl), Object.class, Class.forName("io.debezium.server.BaseChangeConsumer", false, cl)});
        // With `Default`, `Any` and `Named("redis")`, the bean matches unqualified lookups as well
        // as lookups by the name `redis`.
        this.qualifiers = Sets.of(new Object[]{Default.Literal.INSTANCE, Any.Literal.INSTANCE, new Named_ArcAnnotationLiteral("redis")});
        // The `FixedValueSupplier` means every creation reuses this one `InstanceProvider`, which
        // yields an `Instance` over `StreamNameMapper` with default qualifiers.
        this.instanceProviderSupplier = new FixedValueSupplier(new InstanceProvider(new ParameterizedTypeImpl(Class.forName("jakarta.enterprise.inject.Instance", false, Thread.currentThread().getContextClassLoader()), new Type[]{Class.forName("io.debezium.server.StreamNameMapper", false, Thread.currentThread().getContextClassLoader())}, null), Qualifiers.IP_DEFAULT_QUALIFIERS, null, Set.of(), null, -1, false));
      }

    }catch (Throwable undeclared) {
      // `rethrow` lets a checked failure such as `ClassNotFoundException` leave the constructor
      // without a `throws` clause.
      throw rethrow(undeclared);
    }
  }

  /**
   * `equals` compares only this identifier, so two bean objects carrying it are treated as the
   * same bean.
   */
  @Override
  public String getIdentifier() { return "N2vuoY3hhyrCaBKzttzmRc1J_aI"; }

  @Override
  public Object get() { return this; }

  /**
   * `ClientProxy.unwrap` makes `close` run on the actual instance rather than on a proxy.
   * Releasing the context afterwards destroys the dependents created while injecting, such as the
   * `Instance`.
   */
  private void doDestroy(RedisStreamChangeConsumer consumer, CreationalContext context) {
    ((RedisStreamChangeConsumer)ClientProxy.unwrap(consumer)).close();
    context.release();
  }

  public void destroy(RedisStreamChangeConsumer consumer, CreationalContext context) {
    try {
      this.doDestroy(consumer, context);
    }catch (Throwable e) {
      Logger logger = UncaughtExceptions.LOGGER;
      if(logger.isDebugEnabled()) {
        logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.redis.RedisStreamChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"redis\")], target=io.debezium.server.redis.RedisStreamChangeConsumer]", e);
      }else {
        logger.error("Error occurred while destroying instance of CLASS bean [types=[io.debezium.engine.DebeziumEngine$ChangeConsumer<io.debezium.engine.ChangeEvent<java.lang.Object, java.lang.Object>>, io.debezium.metadata.ComponentMetadataProvider, io.debezium.metadata.ConfigDescriptor, io.debezium.server.BaseChangeConsumer, io.debezium.server.api.DebeziumServerSink, io.debezium.server.redis.RedisStreamChangeConsumer, java.lang.Object], qualifiers=[@Any, @Default, @Named(\"redis\")], target=io.debezium.server.redis.RedisStreamChangeConsumer]" + ": " + e);
      }
    }
  }

  public void destroy(Object instance, CreationalContext context) {
    this.destroy((RedisStreamChangeConsumer)instance, context);
  }

  private RedisStreamChangeConsumer doCreate(CreationalContext context) {
    try {
      RedisStreamChangeConsumer consumer = new RedisStreamChangeConsumer();

      try{
        InjectableReferenceProvider provider = (InjectableReferenceProvider)this.instanceProviderSupplier.get();
        // The field is written by reflection because it is declared in `BaseChangeConsumer`. The
        // child creational context makes the `Instance` a dependent of this consumer, released
        // later in `doDestroy`.
        Reflections.writeField(BaseChangeConsumer.class, "customStreamNameMapper", consumer, provider.get(CreationalContextImpl.child(provider, context)));
      }catch (RuntimeException e) {
        throw new RuntimeException("Error injecting jakarta.enterprise.inject.Instance<io.debezium.server.StreamNameMapper> io.debezium.server.BaseChangeConsumer.customStreamNameMapper", e);
      }

      // `init` runs only after the mapper field is set, and `connect` only after `init`. If either
      // throws, creation aborts and no consumer is returned.
      Reflections.invokeMethod(BaseChangeConsumer.class, "init", new Class[0], consumer, new Object[0]);
      consumer.connect();
      return consumer;
    }catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * Runtime exceptions pass through unchanged; any other `Exception` is wrapped in
   * `CreationException`.
   */
  public RedisStreamChangeConsumer create(CreationalContext context) {
    try {
      try {
        return this.doCreate(context);
      }catch (Exception e) {
        if(e instanceof RuntimeException) {
          throw e;
        }else {
          throw new CreationException(e);
        }
      }
    }catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  public RedisStreamChangeConsumer get(CreationalContext context) {
    RedisStreamChangeConsumer consumer = this.create(context);
    // Registering the new consumer as a dependent of the caller's context means it is destroyed
    // when that context is released.
    CreationalContextImpl.addDependencyToParent(this, consumer, context);
    return consumer;
  }

  public Set getTypes() { return this.types; }

  public Set getQualifiers() { return this.qualifiers; }

  public Class getBeanClass() { return RedisStreamChangeConsumer.class; }

  public String getName() { return "redis"; }

  public boolean isSuppressed() { return false; }

  public boolean equals(Object other) {
    if(other == this) {
      return true;
    }else if(other == null) {
      return false;
    }else {
      return other instanceof InjectableBean?"N2vuoY3hhyrCaBKzttzmRc1J_aI".equals(((InjectableBean)other).getIdentifier()):false;
    }
  }

  /**
   * A constant hash stays consistent with identifier-based equality.
   */
  public int hashCode() {
    return 1637516694;
  }

  public String toString() { return Beans.toString(this); }

  /**
   * The unchecked cast to `T` throws any `Throwable` as-is, checked or not. The `RuntimeException`
   * return type only lets callers write `throw rethrow(...)`.
   */
  private static <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)(thrown);
  }
}
