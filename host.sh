#!/usr/bin/env bash
# Starts the stand-in host with one part and prints its base URL:
#   ./host.sh 007_storypoints [--port 2990] [--seed FILE] [--schema NAME] [--fresh]
# Builds through the reactor (no install); schema defaults to the part's name without its number.
set -euo pipefail
cd "$(dirname "$0")"
part=${1:?usage: ./host.sh NNN_part [options]}
shift
mvn -q -B ${MVN_OPTS:-} -pl "$part" -am compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath
schema=$(echo "$part" | sed -E 's/^[0-9]+_//' | tr 'A-Z' 'a-z')
exec java -cp "$part/target/classes:$(cat "$part/target/host.classpath")" standin.host.Main --schema "$schema" "$@"
