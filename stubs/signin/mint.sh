#!/usr/bin/env bash
# Sign-in stand-in: prints a development token for profile <profileId> in tenant <tenantId>, accepted
# by the jwtfilter replacement with the keys dev-keys.properties (JWT_HOURS, default 12).
set -euo pipefail
[ $# -eq 2 ] || { echo "usage: $0 <profileId> <tenantId>" >&2; exit 2; }
cd "$(dirname "$0")"
./build.sh
exec java -Dsignin.hours="${JWT_HOURS:-12}" -cp "target/classes:$(cat target/classpath.txt)" \
  de.braretix.stubs.signin.SignIn mint "$1" "$2"
