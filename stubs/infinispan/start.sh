#!/usr/bin/env bash
# Starts a real Infinispan Hot Rod server (Infinispan's jars, embedded by stubs.infinispan.InfinispanServer) on
# 127.0.0.1:11222 with the cache `debezium` and the user admin/password. Does nothing if the port already answers.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${INFINISPAN_PORT:-11222}
up() { (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; }
if up; then echo "infinispan: 127.0.0.1:$PORT already answers"; exit 0; fi
[ -f target/infinispan-server.jar ] || mvn -B -q package
nohup java -Xmx256m -Dport="$PORT" -cp "target/infinispan-server.jar:target/lib/*" stubs.infinispan.InfinispanServer \
    > /tmp/infinispan.log 2>&1 &
for _ in $(seq 60); do
    if grep -q 'listening on' /tmp/infinispan.log; then echo "infinispan: started on 127.0.0.1:$PORT"; exit 0; fi
    sleep 1
done
echo "infinispan: did not start" >&2; tail -20 /tmp/infinispan.log >&2; exit 1
