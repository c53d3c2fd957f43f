#!/usr/bin/env bash
# Stops the local Kafka broker started by start.sh (stand-in for the service's Kafka cluster).
cd "$(dirname "$0")"
[ -f target/pid ] || { echo "kafka not running"; exit 0; }
PID=$(cat target/pid)
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 60); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "kafka stopped"
else
  echo "kafka not running"
fi
rm -f target/pid
