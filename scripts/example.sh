#!/usr/bin/env bash
# The host example: scripts/example.sh --type N [--server URL] [--user U] [--password P]
#   [--token T] OPERATION... (see README). Runs src/test/java/.../HostExample.java under
# Robolectric; the servers must be up (scripts/servers.sh).
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dexample.args="$*" | grep -v '^\[\|^WARNING'
exit "${PIPESTATUS[0]}"
