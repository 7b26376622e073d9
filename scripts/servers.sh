#!/usr/bin/env bash
# Starts every server that the tests and the host example use: the test certificate first
# (scripts/tls.sh), then each scripts/server-*.sh (each installs its server if missing, starts it
# in the background unless it runs, and returns when it answers).
set -e
cd "$(dirname "$0")/.."
bash scripts/tls.sh
for s in scripts/server-*.sh; do
  [ -e "$s" ] || continue
  echo "starting $(basename "$s" .sh)"
  bash "$s"
done
