/*
 * Creates and supplies the singleton `SignalResource`, filling its `config` and `server` fields.
 * Both suppliers come from the constructor's caller. The config supplier is wrapped so that its
 * provider also knows the target field and its `@Inject` annotation. Creation assigns `config`
 * first, then `server`, and wraps a failure in either with a message naming that field. `get` does
 * not create directly: it asks the active singleton context, which holds the single instance.
 */
package io.debezium.server.rest.signal;

import io.debezium.server.DebeziumServer;
import io.debezium.server.DebeziumServerConfig;
import io.quarkus.arc.Arc;
import io.quarkus.arc.ArcContainer;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableReferenceProvider;
import io.quarkus.arc.impl.Beans;
import io.quarkus.arc.impl.CreationalContextImpl;
import io.quarkus.arc.impl.CurrentInjectionPointProvider;
import io.quarkus.arc.impl.FixedValueSupplier;
import io.quarkus.arc.impl.Qualifiers;
import io.quarkus.arc.impl.Reflections;
import io.quarkus.arc.impl.Sets;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.CreationException;
import jakarta.enterprise.inject.literal.InjectLiteral;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

/*
 * ArC generated injectable bean.
 */
public class SignalResource_Bean implements InjectableBean, Supplier {
  /**
   * Only `SignalResource` and `Object` are exposed as lookup types.
   */
  private final Set types;
  private final Supplier serverProviderSupplier;
  private final Supplier configProviderSupplier;

  public SignalResource_Bean(Supplier configSupplier, Supplier serverProviderSupplier){
    try {
      ClassLoader cl = Thread.currentThread().getContextClassLoader();
      {
        this.types = Sets.of(new Object[]{Class.forName("io.debezium.server.rest.signal.SignalResource", false, cl), Object.class});
        // `CurrentInjectionPointProvider` carries the `config` field and the `@Inject` literal
        // with default qualifiers, so whatever supplies the config can see which injection point
        // it is serving.
        this.configProviderSupplier = new FixedValueSupplier(new CurrentInjectionPointProvider(this, configSupplier, Class.forName("io.debezium.server.DebeziumServerConfig", false, cl), Qualifiers.IP_DEFAULT_QUALIFIERS, new HashSet(Arrays.asList(InjectLiteral.INSTANCE)), Reflections.findField(SignalResource.class, "config"), -1, false));
        // Stored without wrapping; it is called on each `doCreate`.
        this.serverProviderSupplier = serverProviderSupplier;
      }

    }catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  @Override
  public String getIdentifier() { return "772HxqF1hPcgFoHnk9STrkNqYdI"; }

  @Override
  public Object get() { return this; }

  private SignalResource doCreate(CreationalContext context) {
    try {
      SignalResource resource = new SignalResource();

      try{
        InjectableReferenceProvider configProvider = (InjectableReferenceProvider)this.configProviderSupplier.get();
        // The child context makes the config reference a dependent of this resource's creational
        // context.
        resource.config = (DebeziumServerConfig)configProvider.get(CreationalContextImpl.child(configProvider, context));
      }catch (RuntimeException e) {
        throw new RuntimeException("Error injecting io.debezium.server.DebeziumServerConfig io.debezium.server.rest.signal.SignalResource.config", e);
      }

      try{
        InjectableReferenceProvider serverProvider = (InjectableReferenceProvider)this.serverProviderSupplier.get();
        // The resource is returned only once both fields are set. If `server` fails, the partly
        // built object is dropped and the error is rethrown.
        resource.server = (DebeziumServer)serverProvider.get(CreationalContextImpl.child(serverProvider, context));
        return resource;
      }catch (RuntimeException e) {
        throw new RuntimeException("Error injecting io.debezium.server.DebeziumServer io.debezium.server.rest.signal.SignalResource.server", e);
      }
    }catch (Throwable undeclared) {
      throw rethrow(undeclared);
    }
  }

  /**
   * As in `doCreate`, runtime exceptions propagate as they are; only checked exceptions become
   * `CreationException`.
   */
  public SignalResource create(CreationalContext context) {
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

  /**
   * The `context` argument is ignored; a fresh `CreationalContextImpl` bound to this bean is used
   * instead. The singleton context returns the existing instance, or calls `create` to build it.
   */
  public SignalResource get(CreationalContext context) {
    ArcContainer container = Arc.container();
    CreationalContextImpl creationalContext = new CreationalContextImpl(this);
    return (SignalResource)container.getActiveContext(Singleton.class).get(this, creationalContext);
  }

  public Set getTypes() { return this.types; }

  public Class getScope() { return Singleton.class; }

  public Class getBeanClass() { return SignalResource.class; }

  public boolean isSuppressed() { return false; }

  /**
   * Equality rests on the identifier alone, matching `getIdentifier`.
   */
  public boolean equals(Object other) {
    if(other == this) {
      return true;
    }else if(other == null) {
      return false;
    }else {
      return other instanceof InjectableBean?"772HxqF1hPcgFoHnk9STrkNqYdI".equals(((InjectableBean)other).getIdentifier()):false;
    }
  }

  public int hashCode() {
    return 1010259550;
  }

  public String toString() { return Beans.toString(this); }

  /**
   * This re-throws any `Throwable` unchanged through an unchecked generic cast, so checked
   * exceptions need no declaration.
   */
  private static <T extends Throwable>RuntimeException rethrow(Throwable thrown) throws T {
    throw (T)(thrown);
  }
}
