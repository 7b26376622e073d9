#!/usr/bin/env bash
# Makes the test certificate that the local servers and stand-ins present for the hosts in
# src/test/resources/hosts, and the trust store the test JVM trusts it through (both password
# changeit): target/tls/{key.pem,cert.pem,server.p12,trust.p12}. Does nothing when they exist.
set -e
cd "$(dirname "$0")/.."
dir=target/tls
[ -f $dir/trust.p12 ] && exit 0
mkdir -p $dir
san=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "DNS:%s,", $i}' src/test/resources/hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
  -addext "subjectAltName=${san}IP:127.0.0.1" -keyout $dir/key.pem -out $dir/cert.pem 2>/dev/null
openssl pkcs12 -export -name server -inkey $dir/key.pem -in $dir/cert.pem \
  -out $dir/server.p12 -passout pass:changeit
keytool -importcert -noprompt -alias server -file $dir/cert.pem -keystore $dir/trust.p12 \
  -storetype PKCS12 -storepass changeit >/dev/null
