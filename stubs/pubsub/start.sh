#!/usr/bin/env bash
# Starts the Pub/Sub stand-in (stubs.pubsub.PubSubServer) on ${PUBSUB_HOST:-127.0.0.1}:${PUBSUB_PORT:-8085} and the
# Pub/Sub Lite stand-in (stubs.pubsub.PubSubLiteServer) on ${PUBSUB_HOST:-127.0.0.1}:${PUBSUBLITE_PORT:-8086}, gRPC
# servers keeping what they receive in memory, from target/debezium-server.jar. Starts only those whose port doesn't answer.
set -euo pipefail
cd "$(dirname "$0")/../.."
HOST=${PUBSUB_HOST:-127.0.0.1}
up() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }
[ -f target/debezium-server.jar ] || mvn -B -q package -DskipTests
start() { # start NAME CLASS PORT
    if up "$3"; then echo "$1: already listening on $HOST:$3"; return 0; fi
    nohup java -Xmx256m -cp target/debezium-server.jar "$2" "$3" "$HOST" > "/tmp/$1.log" 2>&1 &
    for _ in $(seq 1 60); do
        if up "$3"; then echo "$1: stand-in listening on $HOST:$3"; return 0; fi
        sleep 0.5
    done
    echo "$1: stand-in did not start"; tail -20 "/tmp/$1.log"; return 1
}
start pubsub stubs.pubsub.PubSubServer "${PUBSUB_PORT:-8085}"
start pubsublite stubs.pubsub.PubSubLiteServer "${PUBSUBLITE_PORT:-8086}"
