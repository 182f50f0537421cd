#!/usr/bin/env bash
# Starts kinesalite (npm package; an in-memory Kinesis API server) on 127.0.0.1:4567 for the kinesis sink.
set -e
cd "$(dirname "$0")"
HOST=${KINESIS_HOST:-127.0.0.1}
PORT=${KINESIS_PORT:-4567}
answers() { (exec 3<>"/dev/tcp/$HOST/$PORT") 2>/dev/null; }
answers && exit 0
[ -d node_modules/kinesalite ] || npm ci --no-audit --no-fund --ignore-scripts >/tmp/kinesis-npm.log 2>&1
nohup node -e "require('kinesalite')({ shardLimit: 100000 }).listen($PORT, '$HOST', () => console.log('kinesalite listening on $HOST:$PORT'))" \
    >/tmp/kinesis.log 2>&1 &
for _ in $(seq 1 60); do
    answers && exit 0
    sleep 0.5
done
echo "kinesalite did not start on $HOST:$PORT" >&2
tail -20 /tmp/kinesis.log >&2
exit 1
