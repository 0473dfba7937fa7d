#!/bin/bash
# start-ide.sh WORKSPACE [BUNDLE...] - starts the Eclipse 4.26 IDE laid out by setup.sh (build/eclipse/plugins) on
# WORKSPACE, with extra bundles (jars, bundle folders, or folders holding those) installed too. Runs in the
# foreground. Writes a fresh config.ini (under build/eclipse/config-<hash of WORKSPACE>) and starts with -clean, so
# changed plug-in jars are re-read. Starts Xvfb on a free display when DISPLAY is unset. JVM options can be given in
# IDE_VM_ARGS (split on spaces), e.g. IDE_VM_ARGS="-Xmx2g -Dfoo=bar".
set -euo pipefail

[ $# -ge 1 ] || { echo "usage: $0 WORKSPACE [bundle jar or folder...]" >&2; exit 2; }
HERE=$(cd "$(dirname "$0")" && pwd)
ECLIPSE=$(dirname "$HERE")/build/eclipse
PLUGINS=$ECLIPSE/plugins
OSGI=$(ls "$PLUGINS"/org.eclipse.osgi_*.jar 2>/dev/null | head -1)
[ -n "$OSGI" ] || { echo "no $PLUGINS/org.eclipse.osgi_*.jar: run $HERE/setup.sh first" >&2; exit 1; }
mkdir -p "$1"
WS=$(cd "$1" && pwd); shift
CONF=$ECLIPSE/config-$(echo "$WS" | md5sum | cut -c1-10)

# the bundles: the plugins folder, then the extra ones
entry() {  # entry FILE-OR-DIR: one osgi.bundles item
  local f=$1 start=
  case $(basename "$f") in
    org.eclipse.osgi_*|org.eclipse.equinox.launcher_*) return ;;
    org.eclipse.equinox.common_*|org.eclipse.equinox.event_*|org.apache.felix.scr_*) start=@2:start ;;
    org.eclipse.core.runtime_*) start=@start ;;
  esac
  echo "reference:file:$(realpath "$f")$start"
}
list=()
for f in "$PLUGINS"/*.jar; do e=$(entry "$f"); [ -z "$e" ] || list+=("$e"); done
for a in "$@"; do
  if [ -f "$a" ] || [ -f "$a/META-INF/MANIFEST.MF" ]; then list+=("reference:file:$(realpath "$a")")
  elif [ -d "$a" ]; then
    for f in "$a"/*; do
      if [[ $f == *.jar ]] || [ -f "$f/META-INF/MANIFEST.MF" ]; then list+=("reference:file:$(realpath "$f")"); fi
    done
  else echo "no such bundle: $a" >&2; exit 1
  fi
done
mkdir -p "$CONF"
{
  echo "osgi.bundles=$(IFS=,; echo "${list[*]}")"
  echo "osgi.bundles.defaultStartLevel=4"
  echo "eclipse.application=org.eclipse.ui.ide.workbench"
} > "$CONF/config.ini"

# a display
XVFB=
if [ -z "${DISPLAY:-}" ]; then
  n=99
  while [ -e /tmp/.X11-unix/X$n ] || [ -e /tmp/.X$n-lock ]; do n=$((n + 1)); done
  Xvfb :$n -screen 0 1600x1000x24 -nolisten tcp >/dev/null 2>&1 &
  XVFB=$!
  trap 'kill $XVFB 2>/dev/null || true' EXIT
  export DISPLAY=:$n GSETTINGS_BACKEND=${GSETTINGS_BACKEND:-memory} NO_AT_BRIDGE=1   # no dconf/a11y bus there
  for _ in $(seq 50); do [ -e /tmp/.X11-unix/X$n ] && break; sleep 0.1; done
  echo "start-ide: Xvfb on DISPLAY=$DISPLAY"
fi

read -ra VMARGS <<< "$(cat "$ECLIPSE/jvm.args" 2>/dev/null) ${IDE_VM_ARGS:-}"
# Started through the Equinox launcher, not EclipseStarter.main: that one keeps the framework running after the
# workbench closes, so the bundles were never stopped (their activators never saved their state) and java never ended.
LAUNCHER=$(ls "$PLUGINS"/org.eclipse.equinox.launcher_*.jar | head -1)
java "${VMARGS[@]}" -cp "$LAUNCHER" org.eclipse.equinox.launcher.Main -install "$ECLIPSE" \
  -configuration "$CONF" -data "$WS" -application org.eclipse.ui.ide.workbench -consoleLog -clean \
  -eclipse.password "$ECLIPSE/secure-storage.password" &
JAVA=$!
trap 'kill $JAVA 2>/dev/null || true' INT TERM
rc=0; wait $JAVA || rc=$?
wait $JAVA 2>/dev/null || true     # when a signal interrupted the first wait
exit $rc
