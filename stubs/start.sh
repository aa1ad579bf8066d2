#!/bin/bash
# Starts the app in its host here, Robolectric: the stand-in servers of stubs/ on 127.0.0.1:443,
# then MainActivity through its lifecycle (stubs/robolectric/.../HeartLogStart.kt), which prints
# the texts the screen shows and saves target/heartlog-start.png. The app's URLs stay as they are:
# a JVM hosts file sends their host names to 127.0.0.1, and a trust store trusts the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
dir="$PWD/target/standin"
mkdir -p "$dir"
names="llm.example api.open-meteo.com archive-api.open-meteo.com app-updates.example"
if [ ! -f "$dir/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/standin.key" -out "$dir/standin.crt" -days 30 \
    -subj "/CN=standin" -addext "subjectAltName=$(printf 'DNS:%s,' $names | sed 's/,$//')" 2>/dev/null
  keytool -importcert -noprompt -alias standin -file "$dir/standin.crt" -keystore "$dir/truststore.jks" \
    -storetype JKS -storepass changeit >/dev/null
fi
printf '127.0.0.1 %s\n' $names > "$dir/hosts"
python3 stubs/standin_server.py 443 "$dir/standin.crt" "$dir/standin.key" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
mvn -B -q test -Dtest=HeartLogStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.jvmArgs="-Djdk.net.hosts.file=$dir/hosts -Djavax.net.ssl.trustStore=$dir/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
