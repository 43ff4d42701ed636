#!/usr/bin/env bash
# Starts MainActivity under Robolectric and plays the Dart side from a calls file (README).
set -euo pipefail
cd "$(dirname "$0")/.."
[ $# -eq 1 ] || { echo "usage: bash scripts/start.sh <calls.json>" >&2; exit 2; }
calls=$(realpath "$1")
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" dartside.DartSideExample "$calls"
