#!/usr/bin/env bash
# Stops the chat server stand-in that stubs/xmpp/start.sh started in RUN_DIR (default target/xmpp);
# its data (accounts, rosters, rooms) stays there. Does nothing when it is not running.
#   stubs/xmpp/stop.sh [RUN_DIR]
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
pidfile=${1:-$root/target/xmpp}/prosody.pid
if [ -f "$pidfile" ] && pid=$(cat "$pidfile") && kill -0 "$pid" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  echo "xmpp: prosody $pid stopped"
else
  echo "xmpp: prosody not running"
fi
