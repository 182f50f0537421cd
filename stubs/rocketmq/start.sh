#!/usr/bin/env bash
# Starts a real Apache RocketMQ name server (127.0.0.1:9876) and broker (10911, advertising 127.0.0.1) in one JVM,
# from the served RocketMQ jars (see pom.xml and stubs.rocketmq.RocketMqServer). Does nothing if both ports answer.
set -euo pipefail
cd "$(dirname "$0")"
HOST=127.0.0.1
LOG=/tmp/rocketmq.log
answers() { (exec 3<>"/dev/tcp/$HOST/$1") 2>/dev/null; }
if answers 9876 && answers 10911; then
    echo "RocketMQ already answers on $HOST:9876 / $HOST:10911"
    exit 0
fi
mvn -q -B package
rm -rf /tmp/rocketmq-store   # a fresh store each start: a test server
nohup java -Xmx512m -Xms128m -XX:MaxDirectMemorySize=256m \
    --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
    --add-exports java.base/jdk.internal.ref=ALL-UNNAMED \
    -Drocketmq.host="$HOST" -Drocketmq.store=/tmp/rocketmq-store \
    -cp "target/classes:target/lib/*" stubs.rocketmq.RocketMqServer >"$LOG" 2>&1 &
PID=$!
for _ in $(seq 1 60); do
    if grep -q "RocketMQ ready" "$LOG"; then
        echo "RocketMQ started (pid $PID, log $LOG)"
        exit 0
    fi
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
done
echo "RocketMQ did not start; tail of $LOG:" >&2
tail -n 40 "$LOG" >&2
exit 1
