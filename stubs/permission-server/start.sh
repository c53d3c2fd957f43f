#!/usr/bin/env bash
# Builds and starts the permission replacement (stand-in for the maker's permission service) in the
# background on 127.0.0.1:${PERMISSION_PORT:-8091}, reading Kafka at ${KAFKA_BOOTSTRAP:-127.0.0.1:9092} and
# ${PERMISSION_SEED:-seed.json}; waits until it has consumed the permission topics.
set -euo pipefail
cd "$(dirname "$0")"
PORT="${PERMISSION_PORT:-8091}"
mkdir -p target
if [ -f target/pid ] && kill -0 "$(cat target/pid)" 2>/dev/null; then
  echo "permission-server already running (pid $(cat target/pid))"
else
  mvn -q -B -Dstyle.color=never -f pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  nohup java -cp "target/classes:$(cat target/cp.txt)" de.braretix.permission.server.PermissionServer \
    --port "$PORT" --kafka "${KAFKA_BOOTSTRAP:-127.0.0.1:9092}" --seed "${PERMISSION_SEED:-seed.json}" \
    > target/permission-server.log 2>&1 < /dev/null &
  echo $! > target/pid
fi
for _ in $(seq 1 120); do
  if curl -sf "http://127.0.0.1:$PORT/health" > /dev/null; then echo "permission-server ready on $PORT"; exit 0; fi
  kill -0 "$(cat target/pid)" 2>/dev/null || { echo "permission-server died, see target/permission-server.log" >&2; exit 1; }
  sleep 1
done
echo "permission-server not ready after 120 s, see target/permission-server.log" >&2
exit 1
