#!/usr/bin/env bash
# Starts the NATS Streaming (STAN) stand-in stubs.stan.StanServer (cluster id test-cluster) over the NATS server
# with JetStream from Debian's packages at 127.0.0.1:4222 (started here too when it is down).
set -e
cd "$(dirname "$0")/../.."
pidfile=/tmp/stan.pid
if [ -f $pidfile ] && grep -q stubs.stan.StanServer /proc/$(cat $pidfile)/cmdline 2>/dev/null; then exit 0; fi
up() { (exec 3<>/dev/tcp/127.0.0.1/4222) 2>/dev/null; }
if ! up; then
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/nats-server -- -a 127.0.0.1 -p 4222 -js -sd /var/lib/nats-server -l /var/log/nats-server.log
    for i in $(seq 20); do up && break; sleep 0.5; done
fi
[ -f target/debezium-server.jar ] || mvn -B -q package -DskipTests
# classes and lib rather than the jar, which a later package rewrites under the running stand-in
setsid nohup java -cp "target/classes:target/lib/*" stubs.stan.StanServer nats://127.0.0.1:4222 test-cluster > /tmp/stan.log 2>&1 &
echo $! > $pidfile
for i in $(seq 60); do
    grep -q 'ready' /tmp/stan.log && exit 0
    kill -0 "$(cat $pidfile)" 2>/dev/null || break
    sleep 0.5
done
echo "STAN stand-in did not start" >&2
tail -20 /tmp/stan.log >&2
exit 1
