#!/bin/sh
# Key store of the webDTI stand-in (WebDTIServer) and the clients' trust store, made with keytool:
#   sh stubs/webdti/make-keystores.sh <dir>
# gives <dir>/webdti-server.p12 (key pair for localhost / 127.0.0.1) and <dir>/webdti-trust.p12
# (its certificate), both with the password "changeit". Existing files are kept.
set -e
dir=${1:-.}
mkdir -p "$dir"
if [ ! -f "$dir/webdti-server.p12" ]; then
    keytool -genkeypair -alias webdti -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
        -storetype PKCS12 -keystore "$dir/webdti-server.p12" -storepass changeit -noprompt
    rm -f "$dir/webdti-trust.p12"
fi
if [ ! -f "$dir/webdti-trust.p12" ]; then
    keytool -exportcert -rfc -alias webdti -keystore "$dir/webdti-server.p12" -storepass changeit \
        -file "$dir/webdti.pem"
    keytool -importcert -alias webdti -file "$dir/webdti.pem" -storetype PKCS12 \
        -keystore "$dir/webdti-trust.p12" -storepass changeit -noprompt
    rm -f "$dir/webdti.pem"
fi
