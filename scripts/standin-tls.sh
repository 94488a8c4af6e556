#!/bin/sh
# TLS for the server stand-in (stubs/server/DanaServerStandIn.java). Takes every https host named
# in src/main/java (plus localhost) and writes into target/standin:
#   hosts            JVM hosts file (-Djdk.net.hosts.file) mapping each host to 127.0.0.1
#   keystore.p12     self-signed key and certificate (alias standin) for all those names and
#                    127.0.0.1, served by the stand-in
#   truststore.p12   only that certificate, for the test JVM (-Djavax.net.ssl.trustStore)
#   standin.pem      the same certificate, for curl --cacert
# Store passwords are "changeit". Regenerated only when missing or when the host list changed.
# Arg 1: the project's base directory; arg 2: the loopback address to map them to (default
# 127.0.0.1). Prints nothing on success.
set -e
base=$1
addr=${2:-127.0.0.1}
out=$base/target/standin
mkdir -p "$out"

{ grep -rhoE 'https://[A-Za-z0-9.-]+' "$base/src/main/java" | sed -e 's|^https://||' -e 's/[.-]*$//'
  echo localhost; } | LC_ALL=C sort -u | sed "s/^/$addr /" > "$out/hosts.new"

if [ -f "$out/keystore.p12" ] && [ -f "$out/truststore.p12" ] && [ -f "$out/standin.pem" ] &&
   cmp -s "$out/hosts.new" "$out/hosts"; then
  rm -f "$out/hosts.new"
  exit 0
fi

san=$(sed "s/^$addr /dns:/" "$out/hosts.new" | tr '\n' ',')ip:$addr
rm -f "$out/keystore.p12" "$out/truststore.p12" "$out/standin.pem" "$out/hosts"
log=$out/keytool.log
if ! { keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
         -dname "CN=standin" -ext "SAN=$san" -storetype PKCS12 \
         -keystore "$out/keystore.p12" -storepass changeit -keypass changeit &&
       keytool -exportcert -rfc -alias standin -keystore "$out/keystore.p12" -storepass changeit \
         -file "$out/standin.pem" &&
       keytool -importcert -noprompt -alias standin -file "$out/standin.pem" -storetype PKCS12 \
         -keystore "$out/truststore.p12" -storepass changeit; } > "$log" 2>&1; then
  cat "$log" >&2
  exit 1
fi
rm -f "$log"
# Written last: its presence (with the same hosts) marks a complete set.
mv "$out/hosts.new" "$out/hosts"
