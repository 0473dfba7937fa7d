#!/usr/bin/env bash
# start.sh [WORKSPACE] - starts the stand-in Greenlight API server (unless it is running) and the Eclipse IDE with the
# Greenlight plug-in and the stand-in bundles on WORKSPACE (default ~/greenlight-workspace), pointed at the server.
# Builds the project first when it has not been built. Under Xvfb when there is no DISPLAY.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
WORKSPACE=${1:-$HOME/greenlight-workspace}
SERVER_DIR=${GREENLIGHT_SERVER_DIR:-$HOME/.torbetix/greenlight-server}
PORT=${GREENLIGHT_SERVER_PORT:-8443}
GUIDANCE_PORT=${GREENLIGHT_GUIDANCE_PORT:-8080}

ide/setup.sh
PLUGIN=$(ls com.torbetix.morpheus/target/com.torbetix.morpheus-*.jar 2>/dev/null | head -1 || true)
[ -n "$PLUGIN" ] || { ./mvnw -B -q install -DskipTests; PLUGIN=$(ls com.torbetix.morpheus/target/com.torbetix.morpheus-*.jar | head -1); }

if ! (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; then
    mkdir -p build
    nohup java -jar stubs/greenlight-server/target/greenlight-server.jar --port "$PORT" --guidance-port "$GUIDANCE_PORT" \
        --dir "$SERVER_DIR" > build/greenlight-server.log 2>&1 &
    for _ in $(seq 1 100); do
        grep -q "api_secret\|API secret" build/greenlight-server.log 2>/dev/null && break
        sleep 0.2
    done
    cat build/greenlight-server.log
fi

IDE_VM_ARGS="${IDE_VM_ARGS:-} -Dtorbetix.api.host=localhost:$PORT -Djavax.net.ssl.trustStore=$SERVER_DIR/truststore.jks"
IDE_VM_ARGS+=" -Dgreenlight.authcode.endpoint=https://localhost:$PORT/greenlight/v3/trial/activate"
export IDE_VM_ARGS+=" -Dgreenlight.guidance.url=http://localhost:$GUIDANCE_PORT/securityscan/cwe/v4/java/%d.html"
exec ide/start-ide.sh "$WORKSPACE" "$ROOT/$PLUGIN" "$ROOT"/stubs/org.eclipse.*/target/org.eclipse.*-SNAPSHOT.jar
