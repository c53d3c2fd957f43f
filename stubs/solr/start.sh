#!/usr/bin/env bash
# Starts the local Solr host (real Solr 9.10.1, standalone) on 127.0.0.1:${SOLR_PORT:-8983} with the cores
# people (configset from the program's resources) and central (configset here); data stays in target/solr-home.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${SOLR_PORT:-8983}
mkdir -p target
if [ -f target/pid ] && kill -0 "$(cat target/pid)" 2>/dev/null; then echo "Solr already running (pid $(cat target/pid))"; exit 0; fi
[ target/cp.txt -nt pom.xml ] && [ target/classes/de/braretix/stubs/solr/SolrLauncher.class -nt src/main/java/de/braretix/stubs/solr/SolrLauncher.java ] ||
  mvn -q -B -Dstyle.color=never -f pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
H=target/solr-home
for core in people central; do
  rm -rf "$H/$core/conf"; mkdir -p "$H/$core"
  echo "name=$core" > "$H/$core/core.properties"
done
cp -r ../../001_people/src/main/resources/solr/people/conf "$H/people/"
cp -r central/conf "$H/central/"
cp solr.xml "$H/"
nohup java -Xmx1g -Dlog4j2.level=WARN -cp "target/classes:$(cat target/cp.txt)" \
  de.braretix.stubs.solr.SolrLauncher "$H" "$PORT" > target/solr.log 2>&1 &
echo $! > target/pid
for _ in $(seq 1 120); do
  if curl -sf "http://127.0.0.1:$PORT/solr/people/admin/ping" >/dev/null && curl -sf "http://127.0.0.1:$PORT/solr/central/admin/ping" >/dev/null; then
    echo "Solr up on 127.0.0.1:$PORT (pid $(cat target/pid))"; exit 0
  fi
  kill -0 "$(cat target/pid)" 2>/dev/null || { echo "Solr exited, see target/solr.log" >&2; tail -20 target/solr.log >&2; exit 1; }
  sleep 1
done
echo "Solr did not answer in time, see target/solr.log" >&2; exit 1
