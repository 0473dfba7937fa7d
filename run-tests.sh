#!/usr/bin/env bash
# Builds every module and runs every test from a clean clone, installing what the build needs (as root).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v javac >/dev/null || ! command -v curl >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q openjdk-17-jdk-headless curl
fi
./mvnw -B install "$@"
