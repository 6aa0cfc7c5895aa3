#!/bin/sh
# Regenerates stubs/stubs.p12: the stand-in service's self-signed key (server key store) and the
# JVM trust store, with one DNS SAN per host in stubs/hosts.
set -e
cd "$(dirname "$0")"
SAN=$(awk '!/^#/ && NF >= 2 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' hosts)
rm -f stubs.p12
keytool -genkeypair -alias galmevel-stubs -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA \
  -dname CN=galmevel-stubs -validity 9000 -ext "SAN=$SAN" \
  -storetype PKCS12 -keystore stubs.p12 -storepass galmevel -keypass galmevel
