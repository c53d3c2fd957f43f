#!/usr/bin/env bash
# Sign-in stand-in: compiles the host (only when pom or source changed) and writes its classpath.
set -euo pipefail
cd "$(dirname "$0")"
SRC=src/main/java/de/braretix/stubs/signin/SignIn.java
if [ ! target/classpath.txt -nt pom.xml ] || [ ! target/classpath.txt -nt "$SRC" ]; then
  mvn -q -B -f pom.xml compile dependency:build-classpath -Dmdep.outputFile="$PWD/target/classpath.txt" >&2
fi
