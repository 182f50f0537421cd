#!/usr/bin/env bash
# Starts a real in-memory Pravega (pravega-standalone 0.13.0 jars, launched by stubs.pravega.PravegaServer): controller
# on 127.0.0.1:9090, segment store on 6000, ZooKeeper on 4000, with the scope `debezium` and the streams
# `server.inventory.customers` and `server.inventory.orders`. Does nothing if the controller port already answers.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PRAVEGA_PORT:-9090}
up() { (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; }
if up; then echo "pravega: 127.0.0.1:$PORT already answers"; exit 0; fi
[ -f target/pravega-server.jar ] || mvn -B -q package
nohup java -Xmx512m -Dsinglenode.controller.rpc.port="$PORT" -Dscope=debezium \
    -Dstreams=server.inventory.customers,server.inventory.orders \
    -cp "target/pravega-server.jar:target/lib/*" stubs.pravega.PravegaServer > /tmp/pravega.log 2>&1 &
for _ in $(seq 90); do
    if grep -aq 'Pravega ready' /tmp/pravega.log; then echo "pravega: started on 127.0.0.1:$PORT"; exit 0; fi
    sleep 1
done
echo "pravega: did not start" >&2; tail -20 /tmp/pravega.log >&2; exit 1
