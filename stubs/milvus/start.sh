#!/usr/bin/env bash
# Starts the Milvus stand-in (stubs.milvus.MilvusServer, a gRPC server keeping what it receives in memory) on
# ${MILVUS_HOST:-127.0.0.1}:${MILVUS_PORT:-19530}, from target/debezium-server.jar. Does nothing if the port already answers.
set -euo pipefail
cd "$(dirname "$0")/../.."
HOST=${MILVUS_HOST:-127.0.0.1}
PORT=${MILVUS_PORT:-19530}
up() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }
if up; then echo "milvus: already listening on $HOST:$PORT"; exit 0; fi
[ -f target/debezium-server.jar ] || mvn -B -q package -DskipTests
nohup java -cp target/debezium-server.jar stubs.milvus.MilvusServer "$PORT" "$HOST" > /tmp/milvus.log 2>&1 &
for _ in $(seq 1 60); do
    if up; then echo "milvus: stand-in listening on $HOST:$PORT"; exit 0; fi
    sleep 0.5
done
echo "milvus: stand-in did not start"; tail -20 /tmp/milvus.log; exit 1
