#!/usr/bin/env bash
# Writes the stand-in run's hosts file and its self-signed TLS certificate (local test material,
# password "standin") from the *.example host names the code names. Run from the project root
# after adding hosts: bash stubs/server/make-hosts-and-certs.sh
set -e
cd "$(dirname "$0")"
hosts="$(grep -rhoE "[a-zA-Z0-9.-]+\.example\b" ../../src ../../stubs --include=*.java | sort -u | grep -v '^com\.example$') api.cloud.189.cn cloud.189.cn imap.189.cn smtp.189.cn pop.189.cn imap-app.189.cn imap.qq.com smtp.qq.com pop.qq.com imap.163.com smtp.163.com pop.163.com imap.126.com smtp.126.com pop.126.com accounts.google.com oauth2.googleapis.com www.googleapis.com imap.gmail.com smtp.gmail.com"
{ echo "# Hosts file for runs against the local stand-ins (-Djdk.net.hosts.file=stubs/server/hosts):"
  echo "# every *.example host name the app's code names, and the cloud disk's, 189, QQ, 163, 126 and Gmail mailboxes' hosts, resolve to this machine."
  echo "127.0.0.1 localhost"
  for h in $hosts; do echo "127.0.0.1 $h"; done; } > hosts
san=$(for h in $hosts; do printf "dns:%s," "$h"; done)dns:localhost,ip:127.0.0.1
rm -f standin-keystore.p12 standin-truststore.p12
crt=$(mktemp)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=api.example, O=Local stand-in" \
  -ext "SAN=$san" -keystore standin-keystore.p12 -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -alias standin -keystore standin-keystore.p12 -storepass standin -file "$crt"
keytool -importcert -noprompt -alias standin -file "$crt" -keystore standin-truststore.p12 -storetype PKCS12 -storepass standin
rm -f "$crt"
