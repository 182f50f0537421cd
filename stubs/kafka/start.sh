#!/usr/bin/env bash
# Starts a real single-node Kafka broker (KRaft) from the served Kafka jars, on 127.0.0.1:$KAFKA_PORT (default 9092)
# with its controller on 127.0.0.1:$KAFKA_CONTROLLER_PORT (default 9093); fresh storage in a temp dir, log in /tmp/kafka.log.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${KAFKA_PORT:-9092}
CONTROLLER_PORT=${KAFKA_CONTROLLER_PORT:-9093}
up() { (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; }
if up; then echo "kafka: already listening on $PORT"; exit 0; fi
[ -f target/classes/stubs/kafka/KafkaBroker.class ] || mvn -B -q package
DIR=$(mktemp -d /tmp/kafka.XXXXXX)
cat > "$DIR/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$CONTROLLER_PORT
listeners=PLAINTEXT://127.0.0.1:$PORT,CONTROLLER://127.0.0.1:$CONTROLLER_PORT
advertised.listeners=PLAINTEXT://127.0.0.1:$PORT
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$DIR/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
nohup java -Xmx512m -Xms128m -cp "target/classes:target/lib/*" stubs.kafka.KafkaBroker "$DIR/server.properties" \
    > /tmp/kafka.log 2>&1 &
PID=$!
for _ in $(seq 1 120); do
    if up; then echo "kafka: listening on 127.0.0.1:$PORT (pid $PID, data in $DIR)"; exit 0; fi
    kill -0 $PID 2>/dev/null || break
    sleep 1
done
echo "kafka: not up" >&2; tail -n 40 /tmp/kafka.log >&2; exit 1
