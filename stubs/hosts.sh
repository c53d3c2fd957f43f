#!/usr/bin/env bash
# Starts (or stops) every host the people service needs on 127.0.0.1, in order:
# Kafka broker (9092), Solr (8983), permission replacement (8091), sign-in stand-in (8092),
# and the people database on the machine's PostgreSQL (5432).
# Usage: stubs/hosts.sh start|stop
set -euo pipefail
cd "$(dirname "$0")"
case "${1:-start}" in
  start)
    pg_isready -q -h 127.0.0.1 -p 5432 || pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql)" main start
    psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname='people'" | grep -q 1 \
      || psql -h 127.0.0.1 -U postgres -c "CREATE DATABASE people"
    for h in kafka solr permission-server signin; do echo "starting $h"; "./$h/start.sh"; done ;;
  stop)
    for h in signin permission-server solr kafka; do "./$h/stop.sh" || true; done ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
