#!/bin/sh
# Makes the TLS key pair of the stand-in business server (server.p12) and a trust store holding its
# certificate (truststore.p12), both with password "changeit", in the given directory. Kept if present.
#   stubs/business-server/certs.sh <output dir>      e.g. target/business-server
set -e
out=${1:?usage: certs.sh <output dir>}
[ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/server.p12" "$out/server.cer"
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=business-server \
    -ext SAN=dns:localhost,ip:127.0.0.1,dns:wk.vendor.example,dns:wptest.vendor.example,dns:slh.vendor.example \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -rfc -alias server -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
keytool -importcert -noprompt -alias server -file "$out/server.cer" \
    -keystore "$out/truststore.p12" -storetype PKCS12 -storepass changeit
