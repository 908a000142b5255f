#!/usr/bin/env bash
# Builds the app and runs its tests on a clean checkout: installs what the build and the stub services
# need, then mvn test (the tests start Azurite and the stub server themselves).
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
# Azurite (blob storage emulator) for the stub services the tests and the start bring up
[ -x stubs/node_modules/.bin/azurite-blob ] || npm ci --prefix stubs --no-audit --no-fund
mvn -B test "$@"
