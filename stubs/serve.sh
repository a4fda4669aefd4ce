#!/usr/bin/env bash
# Brings the server stand-in (stubs/server/StubServer.java) up on https://127.0.0.1:443, runs the
# command given, then takes the server down again. The key pair is made here with keytool when
# it is missing and is never committed; the app's JVM trusts it through the same PKCS12 file.
set -euo pipefail
cd "$(dirname "$0")/.."
KEYS=stubs/keys.p12
if [ ! -f "$KEYS" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
        -ext SAN=dns:www.googleapis.com,dns:www.geoplugin.net,dns:ipapi.co,dns:i.ytimg.com \
        -storetype PKCS12 -keystore "$KEYS" -storepass stubpass -keypass stubpass
fi
java stubs/server/StubServer.java stubs/youtube-data.tsv stubs/countries.txt "$KEYS" stubpass &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    kill -0 $SERVER 2>/dev/null || { echo "The server stand-in did not start" >&2; exit 1; }
    sleep 0.2
done
"$@"
