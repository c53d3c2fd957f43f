#!/usr/bin/env bash
# Stops the sign-in stand-in started by start.sh.
cd "$(dirname "$0")"
[ -f target/pid ] || { echo "signin not running"; exit 0; }
PID=$(cat target/pid)
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
  kill -0 "$PID" 2>/dev/null && kill -9 "$PID"
  echo "signin stopped"
else
  echo "signin not running"
fi
rm -f target/pid
