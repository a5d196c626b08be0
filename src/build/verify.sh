#!/usr/bin/env bash
# Builds the program and runs all tests: starts the HXH and Azure Blob Storage stand-ins
# (stubs/hxh/start.sh), runs `mvn verify` with the JVM settings that reach them, then stops them.
# Extra arguments go to Maven.
set -euo pipefail
cd "$(dirname "$0")/../.."
export JAVA_HOME="${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* | head -1)}"
bash stubs/hxh/start.sh
trap 'bash stubs/hxh/stop.sh' EXIT
mvn -B verify -DargLine="$(cat target/hxh-stub/jvm.args)" "$@"
