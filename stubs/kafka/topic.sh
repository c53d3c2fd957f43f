#!/usr/bin/env bash
# Helper for the local Kafka stand-in, using Kafka's own console tools:
#   topic.sh put <topic> <key> <value>   (value "null" sends a tombstone)
#   topic.sh read <topic> [max]          prints key<TAB>value of the records from the beginning
set -euo pipefail
cd "$(dirname "$0")"
[ target/classpath.txt -nt pom.xml ] || mvn -q -B -f pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/target/classpath.txt"
J=(java -XX:TieredStopAtLevel=1 -Dorg.slf4j.simpleLogger.defaultLogLevel=error -cp "$(cat target/classpath.txt)")
B=(--bootstrap-server 127.0.0.1:9092 --topic "$2")
case "$1" in
  put) printf '%s\t%s\n' "$3" "$4" | "${J[@]}" org.apache.kafka.tools.ConsoleProducer "${B[@]}" \
         --reader-property parse.key=true --reader-property key.separator=$'\t' --reader-property null.marker=null ;;
  read) "${J[@]}" org.apache.kafka.tools.consumer.ConsoleConsumer "${B[@]}" --from-beginning --timeout-ms 5000 \
          ${3:+--max-messages "$3"} --formatter-property print.key=true --formatter-property key.separator=$'\t' 2>/dev/null || true ;;
  *) echo "usage: $0 put <topic> <key> <value|null> | read <topic> [max]" >&2; exit 2 ;;
esac
