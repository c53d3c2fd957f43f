#!/usr/bin/env bash
# Stops the local Solr host started by start.sh (tolerant if it is not running).
cd "$(dirname "$0")"
[ -f target/pid ] || { echo "Solr not running"; exit 0; }
PID=$(cat target/pid)
if kill "$PID" 2>/dev/null; then
  for _ in $(seq 1 30); do kill -0 "$PID" 2>/dev/null || break; sleep 1; done
  kill -9 "$PID" 2>/dev/null || true
  echo "Solr stopped"
else echo "Solr not running"; fi
rm -f target/pid
