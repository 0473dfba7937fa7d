#!/usr/bin/env bash
# Builds every module and runs every test from a clean clone, installing what the build needs (as root): the library
# and stand-in tests first, then the plug-in's UI tests inside a real Eclipse workbench under Xvfb, against a fresh
# stand-in Greenlight API server on free ports.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
if ! command -v javac >/dev/null || ! command -v curl >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openjdk-17-jdk-headless curl
fi
ide/setup.sh
./mvnw -B install -pl '!com.torbetix.morpheus.tests' "$@"

STATE=$ROOT/build/test-server
rm -rf "$STATE" && mkdir -p "$STATE"
java -Dtorbetix.credentials.file="$STATE/credentials" -jar stubs/greenlight-server/target/greenlight-server.jar \
    --port 0 --guidance-port 0 --dir "$STATE" > "$STATE/server.log" 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 1 150); do grep -q "API secret" "$STATE/server.log" && break; sleep 0.2; done
PORT=$(sed -n 's/^ *API port: *\([0-9]*\).*/\1/p' "$STATE/server.log")
GUIDANCE=$(sed -n 's|^ *Guidance pages: *http://localhost:\([0-9]*\)/.*|\1|p' "$STATE/server.log")
[ -n "$PORT" ] && [ -n "$GUIDANCE" ] || { cat "$STATE/server.log"; exit 1; }

VM_ARGS="-Dtorbetix.api.host=localhost:$PORT -Djavax.net.ssl.trustStore=$STATE/truststore.jks"
VM_ARGS+=" -Dtorbetix.credentials.file=$STATE/credentials"
VM_ARGS+=" -Dgreenlight.authcode.endpoint=https://localhost:$PORT/greenlight/v3/trial/activate"
VM_ARGS+=" -Dgreenlight.guidance.url=http://localhost:$GUIDANCE/securityscan/cwe/v4/java/%d.html"
xvfb-run -a -s '-screen 0 1600x1000x24' ./mvnw -B verify -pl com.torbetix.morpheus.tests -Dtest.vm.args="$VM_ARGS" "$@"
