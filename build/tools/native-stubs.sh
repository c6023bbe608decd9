#!/bin/bash
# Builds the native stand-ins (stubs/<name>/*.c: JNI libraries the app loads with System.loadLibrary,
# whose Android builds are not in the first commit) for this machine, into OUT_DIR, which the tests
# and the start command put on java.library.path.   native-stubs.sh STUBS_DIR OUT_DIR JAVA_HOME
set -euo pipefail
stubs=$1 out=$2 jhome=$3
mkdir -p "$out"
for c in "$stubs"/*/*.c; do
  [ -f "$c" ] || continue
  lib=$(sed -n 's/.*Stand-in for \(lib[A-Za-z0-9_]*\.so\).*/\1/p' "$c" | head -1)
  [ -n "$lib" ] || { echo "native-stubs: $c names no 'Stand-in for libX.so'" >&2; exit 1; }
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" "$c" -o "$out/$lib"
  echo "native-stubs: $out/$lib"
done
