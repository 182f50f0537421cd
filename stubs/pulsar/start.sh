#!/usr/bin/env bash
# Starts a real Pulsar broker (Pulsar's own standalone from the served jars: one broker, one bookie, RocksDB metadata,
# no functions worker) on 127.0.0.1: binary protocol on 6650, web service on 8090, data under /tmp/pulsar-data
# (wiped at each start). Does nothing if the port already answers.
set -euo pipefail
cd "$(dirname "$0")"
PORT=6650
WEB_PORT=8090
DATA=/tmp/pulsar-data
up() { (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; }
if up; then echo "pulsar: 127.0.0.1:$PORT already answers"; exit 0; fi
[ -d target/lib ] || mvn -B -q package
mkdir -p "$DATA"
nohup java -Xmx512m -XX:MaxDirectMemorySize=256m -cp "target/lib/*" org.apache.pulsar.PulsarStandaloneStarter \
    -c "$PWD/standalone.conf" --wipe-data --no-functions-worker --no-stream-storage --metadata-dir "$DATA/metadata" \
    --bookkeeper-dir "$DATA/bookkeeper" --zookeeper-dir "$DATA/no-zookeeper" > /tmp/pulsar.log 2>&1 &
for _ in $(seq 120); do
    # ready once the standalone has created the namespace public/default
    if curl -sf -m 2 "http://127.0.0.1:$WEB_PORT/admin/v2/namespaces/public" | grep -q public/default; then
        echo "pulsar: started on 127.0.0.1:$PORT (web 127.0.0.1:$WEB_PORT)"; exit 0
    fi
    sleep 1
done
echo "pulsar: did not start" >&2; tail -30 /tmp/pulsar.log >&2; exit 1
