#!/usr/bin/env bash
# Starts the app under Robolectric as a new user would: the relay and Koios stand-ins from stubs/ are
# started, MidnightApplication is created from the manifest, MainActivity is launched with the launcher
# intent, the greeting, the intro and the first-launch choice are passed; then the screen's visible text
# is printed and a screenshot saved to build/app/target/start-screen.png.
# (src/test/kotlin/com/renvotro/midnightmessenger/AppStartTest.kt, run through the normal build.)
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q verify -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false -Dsurefire.useFile=false \
  -DtrimStackTrace=false
echo "Screenshot: build/app/target/start-screen.png"
