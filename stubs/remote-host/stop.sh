#!/usr/bin/env bash
# Stops what start.sh started.
dir="$(cd "$(dirname "$0")/../.." && pwd)/target/remote-host"
for f in sshd.pid http.pid; do [ -f "$dir/$f" ] && kill "$(cat "$dir/$f")" 2>/dev/null; rm -f "$dir/$f"; done
exit 0
