#!/usr/bin/env bash
# Starts the Qdrant stand-in (stubs.qdrant.QdrantServer, a gRPC server keeping what it receives in memory) on
# ${QDRANT_HOST:-127.0.0.1}:${QDRANT_PORT:-6334}, from target/debezium-server.jar. Does nothing if the port already answers.
set -euo pipefail
cd "$(dirname "$0")/../.."
HOST=${QDRANT_HOST:-127.0.0.1}
PORT=${QDRANT_PORT:-6334}
up() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }
if up; then echo "qdrant: already listening on $HOST:$PORT"; exit 0; fi
[ -f target/debezium-server.jar ] || mvn -B -q package -DskipTests
nohup java -cp target/debezium-server.jar stubs.qdrant.QdrantServer "$PORT" "$HOST" > /tmp/qdrant.log 2>&1 &
for _ in $(seq 1 60); do
    if up; then echo "qdrant: stand-in listening on $HOST:$PORT"; exit 0; fi
    sleep 0.5
done
echo "qdrant: stand-in did not start"; tail -20 /tmp/qdrant.log; exit 1
