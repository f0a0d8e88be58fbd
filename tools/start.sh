#!/usr/bin/env bash
# Starts the app under Robolectric from its launcher (SplashActivity) and writes a PNG of each screen to target/screens/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -ntp -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens
