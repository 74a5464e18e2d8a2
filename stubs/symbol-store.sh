#!/usr/bin/env bash
# Starts the stand-in symbol store and Sentry ingestion (stubs/SymbolStore.java) on https://localhost:PORT,
# with a key for localhost made by keytool. Builds that upload to it run with
# -Djavax.net.ssl.trustStore=stubs/build/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit:
# the JDK's own CA certificates plus that key's certificate.
# Usage: bash stubs/symbol-store.sh [PORT [TOKEN]]; uploads are kept in stubs/build/store.
set -e
here=$(cd "$(dirname "$0")" && pwd) out=$here/build
mkdir -p "$out"
if [ ! -f "$out/truststore.p12" ]; then
  keytool -genkeypair -keystore "$out/symbol-store.p12" -storetype PKCS12 -storepass changeit -alias localhost \
    -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost -validity 3650
  keytool -exportcert -keystore "$out/symbol-store.p12" -storepass changeit -alias localhost -file "$out/localhost.cer"
  keytool -importkeystore -srckeystore "$(readlink -f /etc/ssl/certs/java/cacerts)" -srcstorepass changeit \
    -destkeystore "$out/truststore.p12" -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$out/truststore.p12" -storepass changeit -alias localhost -file "$out/localhost.cer"
fi
exec java "$here/SymbolStore.java" "${1:-8443}" "${2:-token0123456789}" "$out/store" "$out/symbol-store.p12" changeit
