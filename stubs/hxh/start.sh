#!/bin/bash
# Stand-in for the HeartX (HXH) cloud service and the Azure Blob Storage behind it, for runs and tests.
# Starts Azurite (blob service only, npm package pinned in package.json) on port 443 of this machine
# and the HXH API stub (HxhStubServer.java, JDK only) on https://localhost:$HXH_STUB_PORT.
# The client's hard-coded storage host <account>.blob.core.windows.net is pointed at this machine by
# JVM settings only (a hosts file and a trust store), written to $HXH_STUB_DIR/jvm.args:
#   java $(cat target/hxh-stub/jvm.args) ...      or   mvn ... -DargLine="$(cat target/hxh-stub/jvm.args)"
# Credentials for the store (behind the token decryption): api_base_url https://localhost:8443,
# access token $HXH_STUB_ACCESS_TOKEN, function key $HXH_STUB_FUNCTION_KEY (defaults below).
# Needs root (port 443), JDK 25 (keytool, java), Node 20 + npm. Stop with stubs/hxh/stop.sh.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=${HXH_STUB_DIR:-$HERE/../../target/hxh-stub}
mkdir -p "$WORK" && WORK=$(cd "$WORK" && pwd)
HXH_STUB_DIR=$WORK "$HERE/stop.sh"
PORT=${HXH_STUB_PORT:-8443}
export HXH_STUB_ACCESS_TOKEN=${HXH_STUB_ACCESS_TOKEN:-stub-access-token}
export HXH_STUB_FUNCTION_KEY=${HXH_STUB_FUNCTION_KEY:-stub-function-key}
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25* 2>/dev/null | head -1)}
JBIN=$JAVA_HOME/bin/
ACCOUNT=devstoreaccount1
BLOB_HOST=$ACCOUNT.blob.core.windows.net
PASS=changeit   # password of the throw-away key and trust stores made below
LOOPBACK=$(getent ahostsv4 localhost | awk 'NR==1{print $1}')

# One self-signed certificate for both servers; the trust store is the JDK's plus that certificate.
if [ ! -f "$WORK/truststore.p12" ]; then
  rm -f "$WORK/server.p12"
  "${JBIN}keytool" -genkeypair -alias hxh-stub -keyalg RSA -keysize 2048 -validity 825 -dname CN=localhost \
    -ext "SAN=dns:localhost,dns:$BLOB_HOST" -keystore "$WORK/server.p12" -storetype PKCS12 -storepass $PASS
  "${JBIN}keytool" -exportcert -rfc -alias hxh-stub -keystore "$WORK/server.p12" -storepass $PASS -file "$WORK/server.crt"
  cp "$JAVA_HOME/lib/security/cacerts" "$WORK/truststore.p12" && chmod u+w "$WORK/truststore.p12"
  "${JBIN}keytool" -importcert -noprompt -alias hxh-stub -file "$WORK/server.crt" -keystore "$WORK/truststore.p12" -storepass $PASS
fi
printf '%s localhost %s\n' "$LOOPBACK" "$BLOB_HOST" > "$WORK/hosts"
# The hxh.stub.* settings let a test start HxhStubServer in its own JVM (port 0) against this Azurite.
echo "-Djdk.net.hosts.file=$WORK/hosts -Djavax.net.ssl.trustStore=$WORK/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS" \
  "-Dhxh.stub.keystore=$WORK/server.p12 -Dhxh.stub.keystorePassword=$PASS -Dhxh.stub.accountsFile=$WORK/accounts" > "$WORK/jvm.args"

# Azurite, with a storage account key made for this run only (read by both servers).
if [ ! -x "$WORK/azurite/node_modules/.bin/azurite-blob" ]; then
  mkdir -p "$WORK/azurite" && cp "$HERE/package.json" "$WORK/azurite/"
  npm install --prefix "$WORK/azurite" --no-audit --no-fund --no-package-lock --loglevel=error
fi
export AZURITE_ACCOUNTS="$ACCOUNT:$(head -c 64 /dev/urandom | base64 -w0)"
(umask 077 && echo "$AZURITE_ACCOUNTS" > "$WORK/accounts")
rm -rf "$WORK/blobdata" && mkdir -p "$WORK/blobdata"
nohup "$WORK/azurite/node_modules/.bin/azurite-blob" --blobHost "$LOOPBACK" --blobPort 443 --cert "$WORK/server.p12" \
  --pwd $PASS --location "$WORK/blobdata" --disableTelemetry --silent > "$WORK/azurite.log" 2>&1 < /dev/null &
echo $! > "$WORK/azurite.pid"

# HXH API stub; it creates the upload container in Azurite and prints a line with "listening" once ready.
nohup "${JBIN}java" $(cat "$WORK/jvm.args") -Dhxh.stub.port="$PORT" \
  "$HERE/java/de/fenbetia/stubs/hxh/HxhStubServer.java" > "$WORK/hxh-stub.log" 2>&1 < /dev/null &
echo $! > "$WORK/hxh-stub.pid"
for _ in $(seq 120); do
  grep -qs listening "$WORK/hxh-stub.log" && { echo "HXH stub ready on https://localhost:$PORT; JVM flags in $WORK/jvm.args"; exit 0; }
  kill -0 "$(cat "$WORK/hxh-stub.pid")" 2>/dev/null || break
  sleep 0.5
done
echo "HXH stub did not start; see $WORK/hxh-stub.log and $WORK/azurite.log" >&2
exit 1
