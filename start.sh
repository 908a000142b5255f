#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, with the servers it calls (Azurite and the stub server):
# LaunchActivity as the launcher runs it; prints the screen it lands on.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
# Azurite (blob storage emulator) for the stub services the tests and the start bring up
[ -x stubs/node_modules/.bin/azurite-blob ] || npm ci --prefix stubs --no-audit --no-fund
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
