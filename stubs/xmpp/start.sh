#!/usr/bin/env bash
# Starts the chat server stand-in: Debian's prosody with stubs/xmpp/prosody.cfg.lua on loopback
# (c2s 5222 with STARTTLS, SOCKS5 proxy 5000, external components 5347), its data, log and pid in
# RUN_DIR; then creates an XMPP account for every subscriber of the CommPortal/PPS stand-in
# (stubs/server/data/subscribers/*.json: <im.user>@<im.domain> with the CommPortal password, as the
# app signs in). A server it starts begins with no data, as the app's does (rooms, rosters and
# archives of an earlier run are gone). Idempotent: a second run keeps the running server, reloads
# the certificate if it changed and sets the accounts again.
#   stubs/xmpp/start.sh [RUN_DIR]          (RUN_DIR defaults to target/xmpp)
# TLS uses the CommPortal stand-in's certificate (CN=127.0.0.1), which the app's JVM trusts: that
# server makes target/stubs/server.p12 (password changeit) when it starts, so start it first, or set
# XMPP_KEYSTORE and XMPP_KEYSTORE_PASS to its cp.keystore and cp.storepass.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/../.." && pwd)
dir=${1:-$root/target/xmpp}
mkdir -p "$dir/tls" && dir=$(cd "$dir" && pwd)
keystore=${XMPP_KEYSTORE:-$root/target/stubs/server.p12}
storepass=${XMPP_KEYSTORE_PASS:-changeit}

# "user domain password" for each subscriber, read with prosody's own JSON library.
accounts=$(lua5.4 - "$root"/stubs/server/data/subscribers/*.json <<'LUA'
package.path = "/usr/lib/prosody/?.lua;" .. package.path
package.cpath = "/usr/lib/prosody/?.so;" .. package.cpath
local json = require "util.json"
for _, file in ipairs(arg) do
	local s = json.decode(io.open(file):read("a"))
	local im = s.im or {}
	print(im.user or s.directoryNumber, im.domain or "localhost", s.password)
end
LUA
)
domain=$(echo "$accounts" | awk 'NR == 1 { print $2 }')

export XMPP_DIR=$dir XMPP_DOMAIN=${domain:-localhost} XMPP_MODULES=$here
cfg=$here/prosody.cfg.lua
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
running() { [ -f "$dir/prosody.pid" ] && kill -0 "$(cat "$dir/prosody.pid")" 2>/dev/null; }

# The certificate and key as PEM files for prosody.
[ -f "$keystore" ] || { echo "xmpp: no keystore $keystore (start the CommPortal stand-in first)" >&2; exit 1; }
openssl pkcs12 -in "$keystore" -passin "pass:$storepass" -nokeys -clcerts -out "$dir/tls/cert.new"
openssl pkcs12 -in "$keystore" -passin "pass:$storepass" -nocerts -nodes -out "$dir/tls/key.pem"
changed=1; cmp -s "$dir/tls/cert.new" "$dir/tls/cert.pem" && changed=0
mv "$dir/tls/cert.new" "$dir/tls/cert.pem"

if running; then
  pid=$(cat "$dir/prosody.pid")
  if [ "$changed" = 1 ]; then kill -HUP "$pid"; sleep 1; echo "xmpp: prosody $pid reloaded the new certificate"; fi
  echo "xmpp: prosody already running (pid $pid)"
else
  # Debian's package may have started the system prosody on 5222: stop it, ours needs the port.
  if port_open 5222 && [ -f /run/prosody/prosody.pid ]; then
    echo "xmpp: stopping the system prosody, which holds port 5222"
    kill "$(cat /run/prosody/prosody.pid)" || true
    for _ in $(seq 50); do port_open 5222 || break; sleep 0.2; done
  fi
  if port_open 5222; then echo "xmpp: port 5222 is taken by another program" >&2; exit 1; fi
  rm -rf "$dir/data"
  nohup prosody --config "$cfg" -F </dev/null >>"$dir/prosody.out" 2>&1 &
  for _ in $(seq 100); do port_open 5222 && break; sleep 0.2; done
  if ! port_open 5222; then
    echo "xmpp: prosody did not start; see $dir/prosody.log and prosody.out" >&2; exit 1
  fi
  echo "xmpp: prosody started (pid $!) on 127.0.0.1:5222 for $XMPP_DOMAIN, log $dir/prosody.log"
fi

# register sets the password of an account that exists already.
while read -r user host password; do
  prosodyctl --config "$cfg" register "$user" "$host" "$password"
  echo "xmpp: account $user@$host"
done <<<"$accounts"
