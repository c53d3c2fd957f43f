#!/usr/bin/env bash
# Starts the sign-in stand-in on 127.0.0.1:8092 (translation URL /translations for the people
# service's attribute labels).
set -euo pipefail
cd "$(dirname "$0")"
./build.sh
URL="http://127.0.0.1:8092/translations?lng=en"
if [ -f target/pid ] && kill -0 "$(cat target/pid)" 2>/dev/null && curl -sf "$URL" >/dev/null; then
  echo "signin already running"; exit 0
fi
nohup java -cp "target/classes:$(cat target/classpath.txt)" de.braretix.stubs.signin.SignIn serve \
  >target/signin.log 2>&1 </dev/null &
echo $! >target/pid
for _ in $(seq 60); do
  kill -0 "$(cat target/pid)" 2>/dev/null || { cat target/signin.log; echo "signin died" >&2; exit 1; }
  curl -sf "$URL" >/dev/null && { echo "signin up on 127.0.0.1:8092 (pid $(cat target/pid))"; exit 0; }
  sleep 0.5
done
echo "signin did not answer in time, see $PWD/target/signin.log" >&2
exit 1
