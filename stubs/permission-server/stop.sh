#!/usr/bin/env bash
# Stops the permission replacement started by start.sh (by its pid); does nothing if it is not running.
cd "$(dirname "$0")"
[ -f target/pid ] || exit 0
PID="$(cat target/pid)"
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
  kill -9 "$PID" 2>/dev/null || true
fi
rm -f target/pid
