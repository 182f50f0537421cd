/*
 * Builds the bean and observer lists, together with the qualifier names, that the CDI container
 * starts from, and returns them in one Components object. The server and config bean objects are
 * created once and passed to the signal-resource bean and to the start observer, so those
 * dependents share the very objects that are registered. Each sink consumer has one bean entry,
 * and any sink class not added here is unknown to the container.
 */
package io.quarkus.arc.setup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import io.debezium.server.DebeziumServerConfig_Bean;
import io.debezium.server.DebeziumServer_Bean;
import io.debezium.server.DebeziumServer_Observer_start;
import io.debezium.server.rest.signal.SignalResource_Bean;
import io.quarkus.arc.Components;
import io.quarkus.arc.ComponentsProvider;
import io.quarkus.arc.CurrentContextFactory;
import io.quarkus.arc.InjectableBean;
import io.quarkus.arc.InjectableObserverMethod;
import io.quarkus.vertx.http.runtime.CurrentVertxRequest_Bean;
import io.smallrye.health.SmallRyeHealthReporter_Bean;

/*
 * ArC generated components provider: the beans and observers of the application.
 */
public class Default_ComponentsProvider implements ComponentsProvider {

    public Components getComponents(CurrentContextFactory currentContextFactory) {
        List<InjectableBean<?>> beans = new ArrayList<>();
        List<InjectableObserverMethod<?>> observers = new ArrayList<>();
        // Kept in locals because the same two objects are handed to SignalResource_Bean and
        // DebeziumServer_Observer_start. Constructing fresh ones there would give dependents bean
        // objects that the container never registered.
        DebeziumServer_Bean server = new DebeziumServer_Bean();
        DebeziumServerConfig_Bean config = new DebeziumServerConfig_Bean();
        beans.add(server);
        beans.add(config);
        beans.add(new SignalResource_Bean(config, server));
        beans.add(new SmallRyeHealthReporter_Bean());
        beans.add(new CurrentVertxRequest_Bean());
        // sink beans
        beans.add(new io.debezium.server.nats.jetstream.NatsJetStreamChangeConsumer_Bean());
        beans.add(new io.debezium.server.nats.streaming.NatsStreamingChangeConsumer_Bean());
        beans.add(new io.debezium.server.rabbitmq.RabbitMqStreamChangeConsumer_Bean());
        beans.add(new io.debezium.server.rabbitmq.RabbitMqStreamNativeChangeConsumer_Bean());
        beans.add(new io.debezium.server.pubsub.PubSubChangeConsumer_Bean());
        beans.add(new io.debezium.server.pubsub.PubSubLiteChangeConsumer_Bean());
        beans.add(new io.debezium.server.rocketmq.RocketMqChangeConsumer_Bean());
        beans.add(new io.debezium.server.kinesis.KinesisChangeConsumer_Bean());
        beans.add(new io.debezium.server.sns.SnsChangeConsumer_Bean());
        beans.add(new io.debezium.server.jdbc.JdbcChangeConsumer_Bean());
        beans.add(new io.debezium.server.redis.RedisStreamChangeConsumer_Bean());
        beans.add(new io.debezium.server.instructlab.InstructLabSinkConsumer_Bean());
        beans.add(new io.debezium.server.infinispan.InfinispanSinkConsumer_Bean());
        beans.add(new io.debezium.server.milvus.MilvusChangeConsumer_Bean());
        beans.add(new io.debezium.server.qdrant.QdrantChangeConsumer_Bean());
        beans.add(new io.debezium.server.pulsar.PulsarChangeConsumer_Bean());
        beans.add(new io.debezium.server.http.HttpChangeConsumer_Bean());
        beans.add(new io.debezium.server.kafka.KafkaChangeConsumer_Bean());
        beans.add(new io.debezium.server.pravega.PravegaChangeConsumer_Bean());
        // The only observer. It is bound to the same server bean object that was added first to
        // the beans list.
        observers.add(new DebeziumServer_Observer_start(server));

        // Annotation names the container treats as qualifiers.
        // io.debezium.server.CustomConsumerBuilder must be among them, because the sinks'
        // customRocketMqProducer and customClient injection points carry it.
        Set<String> qualifiers = Set.of("jakarta.enterprise.inject.Any", "jakarta.enterprise.inject.Default",
                "jakarta.inject.Named", "jakarta.enterprise.context.Initialized", "jakarta.enterprise.context.BeforeDestroyed",
                "jakarta.enterprise.context.Destroyed", "jakarta.enterprise.inject.Intercepted",
                "org.eclipse.microprofile.health.Readiness", "org.eclipse.microprofile.health.Liveness",
                "org.eclipse.microprofile.health.Startup", "io.smallrye.health.api.Wellness", "io.smallrye.health.api.HealthGroup",
                "io.debezium.server.CustomConsumerBuilder");
        // Apart from beans, observers and qualifiers, every argument is empty: empty lists, sets
        // and maps, and a supplier of an empty list.
        return new Components(beans, observers, List.of(), Set.of(), new HashMap<>(), List::of, new HashMap<>(), qualifiers,
                new HashMap<>());
    }
}
