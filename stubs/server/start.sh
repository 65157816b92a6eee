#!/bin/sh
# Starts the stand-in for the CommPortal web server and the PPS provisioning server in the
# foreground: compiles stubs/server with javac (plain JDK) and runs it on https://localhost:18443.
# The app's JVM then needs -Djavax.net.ssl.trustStore=$CP_KEYSTORE -Djavax.net.ssl.trustStorePassword=changeit
# -Djavax.net.ssl.trustStoreType=PKCS12. Extra arguments go to the server (--keystore-only, --im-accounts).
set -e
cd "$(dirname "$0")/../.."
OUT=${CP_OUT:-target/stubs}
CLASSES=$OUT/server-classes
mkdir -p "$CLASSES"
javac -nowarn -d "$CLASSES" stubs/server/com/cysadex/stubs/cp/*.java
exec java -Dcp.port="${CP_PORT:-18443}" -Dcp.data=stubs/server/data \
    -Dcp.keystore="${CP_KEYSTORE:-$OUT/server.p12}" -Dcp.uploads="$OUT/uploads" \
    -cp "$CLASSES" com.cysadex.stubs.cp.CommPortalServer "$@"
