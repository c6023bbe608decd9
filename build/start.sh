#!/usr/bin/env bash
# Starts the app under Robolectric: MidnightApplication from the manifest, MainActivity with the
# launcher intent, run until idle; saves a screenshot and prints the screen's visible text.
set -uo pipefail
cd "$(dirname "$0")/.."
if ! grep -qx 'com/renvotro/midnightmessenger/\*\*' build/sources.include; then
  echo "The app can't start yet: the whole tree doesn't compile, so MidnightApplication and MainActivity are not in the build."
  bash build/whole-tree-check.sh
  exit 1
fi
