#!/usr/bin/env bash
# Builds the example app with the plug-in against the stand-ins: the Android SDK of android-sdk.sh and,
# where none runs yet, the symbol store of symbol-store.sh on port 8443 (stopped again at the end).
# Usage: bash stubs/run-example.sh [GRADLE ARGUMENTS, assembleRelease by default]
set -e
here=$(cd "$(dirname "$0")" && pwd)
bash "$here/android-sdk.sh"
echo "sdk.dir=$here/build/android-sdk" > "$here/../example/android/local.properties"
if ! (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null; then
  bash "$here/symbol-store.sh" > "$here/build/symbol-store.log" 2>&1 &
  trap "kill $!; wait $! || true" EXIT
  for _ in $(seq 60); do (exec 3<>/dev/tcp/localhost/8443) 2>/dev/null && break || sleep 1; done
fi
gradle -p "$here/../example/android" \
  -Dembrace.services.symbol-store.host=localhost:8443 -Dembrace.services.sentry.dsn=https://key@localhost:8443/1 \
  -Djavax.net.ssl.trustStore="$here/build/truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit "${@:-assembleRelease}"
