#!/bin/bash
# setup.sh - prepares this machine to build and run the plug-in against an Eclipse 4.26 IDE made of Debian 12's
# packages. Idempotent, non-interactive, run as root (or with the packages already installed).
#  1. installs the Debian packages (apt-get update only when a package is missing);
#  2. lays out build/eclipse/plugins: one link per OSGi bundle of /usr/share/java (each symbolic name once, newest
#     version), plus copies of the Debian jars that must be fixed or wrapped to resolve (SWT version, osgi.cmpn split,
#     Bouncy Castle wrapped, jdt.debug Bundle-ClassPath, junit4 manifest);
#  3. writes build/eclipse/jvm.args (where SWT's JNI libraries are) for start-ide.sh and the tests.
# ide/morpheus.target points Tycho at build/eclipse/plugins; ide/start-ide.sh starts the IDE from it.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
ECLIPSE=$(dirname "$HERE")/build/eclipse
PLUGINS=$ECLIPSE/plugins

PKGS=(libeclipse-jdt-ui-java libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java
  libfelix-scr-java libequinox-event-java libequinox-launcher-java libeclipse-emf-ecore-change-java
  libcommons-jxpath-java libservlet-api-java libbatik-java libosgi-compendium-java libbcprov-java libbcpg-java
  libeclipse-e4-ui-swt-gtk-java libeclipse-e4-ui-progress-java libeclipse-ui-themes-java
  libeclipse-jdt-debug-ui-java libswt-gtk-4-jni libswt-cairo-gtk-4-jni libswt-webkit-gtk-4-jni
  junit4 libhamcrest-java xdg-utils xvfb imagemagick xdotool python3 zip unzip)

# 1. packages: only touch apt when one is missing
STATUS=$(dpkg-query -W -f='${db:Status-Abbrev} ${Package}\n' "${PKGS[@]}" 2>&1 || true)
if grep -qv '^ii ' <<< "$STATUS"; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q "${PKGS[@]}"
fi

# 2. the plugins folder
mkdir -p "$PLUGINS"
/usr/bin/python3 - "$PLUGINS" "$0" <<'PY'
import fnmatch, os, re, sys, zipfile
plugins, script = sys.argv[1], sys.argv[2]
J = '/usr/share/java'
# Debian jars (real files, not the unversioned links) that belong in the IDE; the ones listed in FIX are rewritten
TAKE = ['eclipse-*.jar', 'equinox-*.jar', 'org.apache.felix.scr*.jar', 'atinject-jsr330-api-*.jar',
        'geronimo-annotation-1.3-spec*.jar', 'xml-apis-ext-*.jar', 'commons-jxpath*.jar', 'servlet-api*.jar',
        'batik-css*.jar', 'batik-util*.jar', 'batik-gui-util*.jar', 'batik-i18n*.jar', 'commons-logging-[0-9]*.jar',
        'commons-io*.jar', 'jna-*.jar', 'icu4j-[0-9]*.jar', 'xz-*.jar', 'hamcrest-[0-9]*.jar']
SKIP = ['org.eclipse.osgi.services']   # a facade that requires org.osgi.service.* bundles Debian lacks; nobody needs it

def manifest(z):
    text = z.read('META-INF/MANIFEST.MF').decode('utf-8', 'replace').replace('\r\n', '\n')
    text = re.sub(r'\n ', '', text).split('\n\n')[0]
    return dict(l.split(': ', 1) for l in text.split('\n') if ': ' in l)

def vkey(v):
    return [int(x) if x.isdigit() else 0 for x in (v.split('.') + ['0', '0', '0'])[:3]]

def mf_bytes(h):
    out = []
    for k, v in h.items():
        b = (k + ': ' + v).encode()
        out.append(b[:72])
        out += [b' ' + b[i:i + 71] for i in range(72, len(b), 71)]
    return b'\r\n'.join(out) + b'\r\n\r\n'

def rewrite(src, dst, headers, keep=lambda n: True):
    """Copy jar src to dst with a new manifest, only entries for which keep(name); drops signatures."""
    tmp = dst + '.tmp'
    with zipfile.ZipFile(src) as zi, zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as zo:
        zo.writestr('META-INF/MANIFEST.MF', mf_bytes(headers))
        for e in zi.infolist():
            n = e.filename
            if n.upper() == 'META-INF/MANIFEST.MF' or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n, re.I):
                continue
            if keep(n):
                zo.writestr(e, zi.read(e))
    os.replace(tmp, dst)

def packages(src, prefixes=('',)):
    with zipfile.ZipFile(src) as z:
        return sorted({n.rsplit('/', 1)[0].replace('/', '.') for n in z.namelist()
                       if n.endswith('.class') and '/' in n and not n.startswith('META-INF')
                       and any(n.startswith(p) for p in prefixes)})

def bundle(bsn, ver, exports, **more):
    h = {'Manifest-Version': '1.0', 'Bundle-ManifestVersion': '2', 'Bundle-SymbolicName': bsn,
         'Bundle-Version': ver, 'Bundle-Name': bsn + ' (repackaged from Debian)',
         'Export-Package': ','.join('%s;version="%s"' % (p, ver) for p in exports),
         'Require-Capability': 'osgi.ee;filter:="(&(osgi.ee=JavaSE)(version=1.8))"'}
    h.update({k.replace('_', '-'): v for k, v in more.items()})
    return h

def fix_swt(src, dst):
    h = manifest(zipfile.ZipFile(src)); h['Bundle-Version'] = '3.122.0'   # the code is SWT 3.122 (Eclipse 4.26)
    have = {e.split(';')[0].strip() for e in h['Export-Package'].split(',')}  # as SWT's gtk fragment does, export
    h['Export-Package'] += ''.join(',%s;x-internal:=true' % p for p in packages(src) if p not in have)  # internals
    rewrite(src, dst, h)

def fix_jdt_debug(src, dst):
    h = manifest(zipfile.ZipFile(src)); h['Bundle-ClassPath'] = '.'      # classes sit at the jar root
    rewrite(src, dst, h)

def fix_junit(src, dst):
    h = manifest(zipfile.ZipFile(src))
    h['Bundle-Version'] = '4.13.2'
    h['Import-Package'] = re.sub(r'(\d)\.\s+(\d)', r'\1.\2', h['Import-Package'])   # broken fold "1. 3"
    h.pop('Class-Path', None)
    rewrite(src, dst, h)

CMPN = {  # bundle -> (version, package folders, Import-Package)
    'org.osgi.service.event': ('1.4.0', 'org/osgi/service/event/', 'org.osgi.framework;version="[1.6,2)"'),
    'org.osgi.service.prefs': ('1.1.1', 'org/osgi/service/prefs/', None),
    'org.osgi.util.promise': ('1.1.1', 'org/osgi/util/promise/', 'org.osgi.util.function;version="[1.1,2)"'),
    'org.osgi.util.function': ('1.1.0', 'org/osgi/util/function/', None)}

def split_cmpn(bsn):
    def make(src, dst):
        ver, prefix, imports = CMPN[bsn]
        h = bundle(bsn, ver, packages(src, (prefix,)))
        if imports:
            h['Import-Package'] = imports
        rewrite(src, dst, h, lambda n: n.startswith(prefix) or n.startswith('META-INF/') and n.endswith('/'))
    return make

def wrap_bc(bsn, **more):
    def make(src, dst):
        ver = manifest(zipfile.ZipFile(src)).get('Implementation-Version', '1.72.0')
        rewrite(src, dst, bundle(bsn, ver, packages(src), DynamicImport_Package='*', **more))
    return make

FIX = {'org.eclipse.swt-4.x.jar': [('org.eclipse.swt', '3.122.0', fix_swt)],
       'junit4.jar': [('org.junit', '4.13.2', fix_junit)],
       'eclipse-jdt-debug-*.jar': [('org.eclipse.jdt.debug', None, fix_jdt_debug)],
       'osgi.cmpn-*.jar': [(b, v[0], split_cmpn(b)) for b, v in CMPN.items()],
       'bcprov-[0-9]*.jar': [('bcprov', None, wrap_bc('bcprov'))],
       'bcpg-[0-9]*.jar': [('bcpg', None, wrap_bc('bcpg', Require_Bundle='bcprov'))]}

want = {}  # bsn -> (version, file name in plugins, source jar, maker: None for a plain link)
for f in sorted(os.listdir(J)):
    src = os.path.join(J, f)
    if os.path.islink(src) or not f.endswith('.jar'):
        continue
    fixes = next((v for k, v in FIX.items() if fnmatch.fnmatch(f, k)), None)
    if fixes is None and not any(fnmatch.fnmatch(f, p) for p in TAKE):
        continue
    try:
        h = manifest(zipfile.ZipFile(src))
    except (KeyError, zipfile.BadZipFile):
        continue
    for bsn, ver, maker in fixes or [(h.get('Bundle-SymbolicName', '').split(';')[0].strip(), None, None)]:
        ver = ver or h.get('Bundle-Version') or h.get('Implementation-Version')
        if bsn and ver and bsn not in SKIP and (bsn not in want or vkey(ver) > vkey(want[bsn][0])):
            want[bsn] = (ver, '%s_%s.jar' % (bsn, ver), src, maker)

changed = 0
names = set()
for bsn, (ver, name, src, maker) in sorted(want.items()):
    names.add(name)
    dst = os.path.join(plugins, name)
    if maker is None:
        if os.path.islink(dst) and os.readlink(dst) == src:
            continue
        if os.path.lexists(dst):
            os.remove(dst)
        os.symlink(src, dst)
    else:
        if os.path.exists(dst) and not os.path.islink(dst) and \
           os.path.getmtime(dst) >= max(os.path.getmtime(src), os.path.getmtime(script)):
            continue
        if os.path.lexists(dst):
            os.remove(dst)
        maker(src, dst)
    changed += 1
for f in os.listdir(plugins):
    if f not in names:
        os.remove(os.path.join(plugins, f)); changed += 1
print('setup: %d bundles in %s, %d changed' % (len(names), plugins, changed))
PY

# 3. where SWT's natives are (Debian's SWT also looks in /usr/lib/jni by itself)
JNI=$(dpkg -L libswt-gtk-4-jni libswt-cairo-gtk-4-jni libswt-webkit-gtk-4-jni | grep '/libswt-.*\.so$' \
  | xargs -n1 dirname | sort -u | paste -sd:)
ARGS="-Dswt.library.path=$JNI"
[ "$(cat "$ECLIPSE/jvm.args" 2>/dev/null)" = "$ARGS" ] || echo "$ARGS" > "$ECLIPSE/jvm.args"

# 4. the master password of Eclipse's secure storage (no password-provider bundle is packaged by Debian): start-ide.sh
#    and the UI tests pass it with -eclipse.password
[ -s "$ECLIPSE/secure-storage.password" ] || (umask 077; head -c 24 /dev/urandom | base64 > "$ECLIPSE/secure-storage.password")
