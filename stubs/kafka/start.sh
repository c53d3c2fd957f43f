#!/usr/bin/env bash
# Stand-in for the Kafka cluster the people service uses: starts one real Apache Kafka broker
# (KRaft, combined broker+controller) on 127.0.0.1:9092, data under target/data.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
T="$PWD/target"
[ target/classpath.txt -nt pom.xml ] || mvn -q -B -f pom.xml dependency:build-classpath -Dmdep.outputFile="$T/classpath.txt"
CP=$(cat target/classpath.txt)
up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
if [ -f target/pid ] && kill -0 "$(cat target/pid)" 2>/dev/null && up; then echo "kafka already running"; exit 0; fi
cat > target/server.properties <<P
process.roles=broker,controller
node.id=1
controller.quorum.bootstrap.servers=127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$T/data
auto.create.topics.enable=true
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
share.coordinator.state.topic.replication.factor=1
share.coordinator.state.topic.min.isr=1
group.initial.rebalance.delay.ms=0
P
if [ ! -f target/data/meta.properties ]; then
  ID=$(head -c16 /dev/urandom | base64 | tr '+/' '-_' | cut -c1-22)
  java -cp "$CP" kafka.tools.StorageTool format -t "$ID" -c target/server.properties --standalone >target/format.log 2>&1 \
    || { cat target/format.log; exit 1; }
fi
nohup java -Xmx1g -Dorg.slf4j.simpleLogger.showDateTime=true -Dorg.slf4j.simpleLogger.dateTimeFormat=HH:mm:ss.SSS -cp "$CP" kafka.Kafka target/server.properties \
  >target/kafka.log 2>&1 </dev/null &
echo $! >target/pid
for _ in $(seq 120); do
  kill -0 "$(cat target/pid)" 2>/dev/null || { tail -30 target/kafka.log; echo "kafka died" >&2; exit 1; }
  # Port open, then a metadata request (topic listing) must succeed.
  if up && java -XX:TieredStopAtLevel=1 -cp "$CP" org.apache.kafka.tools.TopicCommand \
       --bootstrap-server 127.0.0.1:9092 --list >/dev/null 2>&1; then
    echo "kafka up on 127.0.0.1:9092 (pid $(cat target/pid))"; exit 0
  fi
  sleep 1
done
echo "kafka did not answer in time, see $T/kafka.log" >&2
exit 1
