#!/usr/bin/env bash
# Starts the SNS stand-in (stubs.sns.SnsServer, from target/debezium-server.jar) on 127.0.0.1:9911 for the sns sink.
set -e
cd "$(dirname "$0")/../.."
HOST=${SNS_HOST:-127.0.0.1}
PORT=${SNS_PORT:-9911}
answers() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }
answers && exit 0
[ -f target/debezium-server.jar ] || mvn -B -q package -DskipTests
nohup java -cp target/debezium-server.jar stubs.sns.SnsServer "$PORT" "$HOST" >/tmp/sns.log 2>&1 &
for _ in $(seq 1 60); do
    answers && exit 0
    sleep 0.5
done
echo "SNS stand-in did not start on $HOST:$PORT" >&2
tail -20 /tmp/sns.log >&2
exit 1
