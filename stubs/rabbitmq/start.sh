#!/usr/bin/env bash
# Enables the stream plugin (port 5552, advertised as localhost) of the RabbitMQ from Debian's packages.
set -e
up() { (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
up 5552 && exit 0
conf=/etc/rabbitmq/rabbitmq.conf
grep -q '^stream.advertised_host' "$conf" 2>/dev/null || printf 'stream.listeners.tcp.1 = 127.0.0.1:5552\nstream.advertised_host = localhost\n' >> "$conf"
rabbitmq-plugins enable --offline rabbitmq_stream >/dev/null
# the stream settings are read at boot: restart the broker
if up 5672; then rabbitmqctl stop >/dev/null 2>&1 || true; fi
for i in $(seq 30); do up 5672 || break; sleep 1; done
rabbitmq-server -detached
for i in $(seq 90); do
    up 5552 && up 5672 && exit 0
    sleep 1
done
echo "RabbitMQ stream port 5552 not up" >&2
tail -20 /var/log/rabbitmq/rabbit@localhost.log >&2
exit 1
