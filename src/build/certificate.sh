#!/usr/bin/env bash
# Makes the certificate of the cloud and sign-in stand-ins (stubs/) for their host names in
# src/test/hosts, and a trust store that holds it, which the tests' JVM trusts.
set -euo pipefail
cd "$(dirname "$0")/../.."
keys=target/standins.p12
trust=target/standins-trust.p12
[ -f "$trust" ] && exit 0
mkdir -p target
rm -f "$keys"
names=$(awk '$1 != "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' src/test/hosts)
keytool -genkeypair -keystore "$keys" -storetype PKCS12 -storepass standins -keypass standins -alias standins \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standins -ext "SAN=$names"
keytool -exportcert -keystore "$keys" -storepass standins -alias standins -file target/standins.cer
keytool -importcert -noprompt -keystore "$trust" -storetype PKCS12 -storepass standins -alias standins -file target/standins.cer
