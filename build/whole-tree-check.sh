#!/usr/bin/env bash
# Whole-tree check: compiles ALL of src/main/java (numbered pieces too; only build/whole-tree.exclude
# and R.2-4.java stay out) with the same libraries, resources and compiler as the build, writes the
# compiler's errors to target/whole-tree-errors.txt and prints the error count per package folder.
#   bash build/whole-tree-check.sh [ERRORS_FILE]   (exit 0 when the whole tree compiles)
# Several checks may run at once (each in a directory of its own); at most three compile at a time.
# ERRORS_FILE: where this run's errors go too (target/whole-tree-errors.txt is the latest run's).
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mkdir -p target
# runs and locks live outside target/, so that a `mvn clean` beside a running check does no harm
work=${TMPDIR:-/tmp}/midnight-whole-tree
mkdir -p "$work"
run=$(mktemp -d "$work/run.XXXXXX")
trap 'rm -rf "$run"' EXIT

# The library modules, once (and again when their poms change).
exec 8>"$work/libs.lock"
flock 8
stamp=$work/libs.stamp
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ] || [ build/android-libs/pom.xml -nt "$stamp" ] \
   || [ build/android-test-libs/pom.xml -nt "$stamp" ]; then
  mvn -q -B -N install && mvn -q -B -pl build/android-libs,build/android-test-libs clean install \
    && touch "$stamp" || { echo "whole-tree check: the library modules did not build" >&2; exit 2; }
fi
flock -u 8

# At most three compiles at once (each takes about 5 GB).
while :; do
  for slot in 1 2 3; do
    exec 9>"$work/compile-slot-$slot.lock"
    flock -n 9 && break 2
    exec 9>&-
  done
  sleep 5
done

mvn -B -f build/app/pom.xml -Pwhole-tree -Dwt.dir="$run/target" compile > "$run/build.log" 2>&1
status=$?
# kotlin-maven-plugin prints each error twice (as it goes and in its summary): keep one.
# kotlinc: "[ERROR] file:///…/X.kt:12:5 message"; javac (antrun): "[javac] /…/X.java:12: error: message"
grep -E '^\[ERROR\] (file://)?/.*\.(kt|java):[0-9]+|\[javac\] /.*\.java:[0-9]+: error' "$run/build.log" \
  | sed -E 's#^\[ERROR\] (file://)?##; s#^.*\[javac\] ##; s#^'"$root"'/##' \
  | awk '!seen[$0]++' > "$run/errors.txt"
cp "$run/errors.txt" target/whole-tree-errors.txt
[ -n "${1:-}" ] && cp "$run/errors.txt" "$1"
cp "$run/build.log" target/whole-tree-build.log
n=$(wc -l < "$run/errors.txt")
if [ "$status" -ne 0 ] && [ "$n" -eq 0 ]; then
  echo "whole-tree check: the build failed before compiling; see target/whole-tree-build.log" >&2
  grep -E '^\[ERROR\]' "$run/build.log" | head -20 >&2
  exit 2
fi
echo "whole-tree check: $n errors (target/whole-tree-errors.txt)"
sed -E 's#^src/main/java/##; s#^com/renvotro/midnightmessenger/##; s#:.*##' "$run/errors.txt" \
  | awk -F/ '{ if (NF == 1) print "(root package)"; else { $NF = ""; d = $1; for (i = 2; i < NF; i++) d = d "/" $i; print d } }' \
  | sort | uniq -c | sort -rn
[ "$status" -eq 0 ] && [ "$n" -eq 0 ]
