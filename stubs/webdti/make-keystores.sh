#!/bin/sh
# Key store of the webDTI stand-in (WebDTIServer) and the clients' trust store, made with keytool:
#   sh stubs/webdti/make-keystores.sh <dir>
# gives <dir>/webdti-server.p12 (alias webdti: a key for localhost / 127.0.0.1 with its chain up to a
# test CA) and <dir>/webdti-trust.p12 (the CA certificate), both with the password "changeit".
# Existing files are kept.
set -e
command -v keytool >/dev/null || PATH="$(dirname "$(readlink -f "$(command -v java)")"):$PATH"
dir=${1:-.}
pw=changeit
mkdir -p "$dir"
cd "$dir"
[ -f webdti-server.p12 ] && [ -f webdti-trust.p12 ] && exit 0
rm -f webdti-ca.p12 webdti-server.p12 webdti-trust.p12 ca.pem server.csr server.pem
keytool -genkeypair -alias ca -keyalg RSA -keysize 2048 -validity 3650 -dname CN=webdti-test-ca \
    -ext bc:c -storetype PKCS12 -keystore webdti-ca.p12 -storepass $pw
keytool -exportcert -rfc -alias ca -keystore webdti-ca.p12 -storepass $pw -file ca.pem
keytool -genkeypair -alias webdti -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -storetype PKCS12 -keystore webdti-server.p12 -storepass $pw
keytool -certreq -alias webdti -keystore webdti-server.p12 -storepass $pw -file server.csr
keytool -gencert -alias ca -keystore webdti-ca.p12 -storepass $pw -infile server.csr -outfile server.pem \
    -rfc -validity 3650 -ext SAN=dns:localhost,ip:127.0.0.1 -ext EKU=serverAuth
keytool -importcert -alias ca -file ca.pem -keystore webdti-server.p12 -storepass $pw -noprompt
keytool -importcert -alias webdti -file server.pem -keystore webdti-server.p12 -storepass $pw -noprompt
keytool -delete -alias ca -keystore webdti-server.p12 -storepass $pw
keytool -importcert -alias ca -file ca.pem -storetype PKCS12 -keystore webdti-trust.p12 -storepass $pw -noprompt
rm -f webdti-ca.p12 ca.pem server.csr server.pem
