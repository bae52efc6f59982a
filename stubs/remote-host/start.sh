#!/usr/bin/env bash
# Stand-in for the remote machine: a loopback sshd (Debian's openssh-server) that lets root in by a
# throwaway key, and a loopback HTTP server for the backend archives and the products feed.
# Everything lives in target/remote-host; running it again keeps what is already running.
# Written there: ssh_config (Host remote-host), http.port, products.feed.url, www/ (with the
# backend archives), home/ (the remote user's home).
set -euo pipefail
stubs="$(cd "$(dirname "$0")/.." && pwd)"
dir="$(cd "$(dirname "$0")/../.." && pwd)/target/remote-host"
mkdir -p "$dir/www" "$dir/home" "$dir/bin"

free_port() { python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }
alive() { [ -f "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null; }

# Packs the backend stand-in (stubs/backend) as www/backend-IU-<build>.tar.gz, one top folder,
# when missing or older than its sources.
pack_backend() { # build version
  local name="backend-IU-$1" archive="$dir/www/backend-IU-$1.tar.gz" tmp
  [ -f "$archive" ] && [ -z "$(find "$stubs/backend" -newer "$archive")" ] && return
  tmp="$(mktemp -d)"
  cp -r "$stubs/backend" "$tmp/$name"
  sed -i -e "s/@BUILD@/$1/" -e "s/@VERSION@/$2/" "$tmp/$name/product-info.json"
  tar -czf "$archive" -C "$tmp" "$name"
  rm -rf "$tmp"
}
pack_backend 221.5080.210 2022.1.2
pack_backend 221.6008.13 2022.1.3

[ -f "$dir/host_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/host_key"
[ -f "$dir/id_ed25519" ] || ssh-keygen -q -t ed25519 -N '' -f "$dir/id_ed25519"
cp "$dir/id_ed25519.pub" "$dir/authorized_keys"

# The remote user gets its own home here. On an Arm machine uname reports x86_64, the only target
# the plug-in deploys to. A test may put what uname and $SHELL report in home/.reported-uname and
# home/.reported-shell.
cat > "$dir/bin/uname" <<'EOS'
#!/bin/sh
[ -f "$HOME/.reported-uname" ] && exec cat "$HOME/.reported-uname"
/bin/uname "$@" | sed -e 's/aarch64/x86_64/g' -e 's/arm64/x86_64/g'
EOS
printf 'PATH="%s:$PATH"\n' "$dir/bin" > "$dir/home/.profile"
cat > "$dir/login.sh" <<EOS
#!/bin/sh
export HOME="$dir/home"
cd "\$HOME"
shell="\$SHELL"
[ -f .reported-shell ] && export SHELL="\$(cat .reported-shell)"
if [ -z "\$SSH_ORIGINAL_COMMAND" ]; then exec "\$shell" -l; fi
exec "\$shell" -c "\$SSH_ORIGINAL_COMMAND"
EOS
chmod +x "$dir/bin/uname" "$dir/login.sh"

if ! alive "$dir/sshd.pid"; then
  port=$(free_port)
  cat > "$dir/sshd_config" <<EOS
Port $port
ListenAddress 127.0.0.1
HostKey $dir/host_key
PidFile $dir/sshd.pid
AuthorizedKeysFile $dir/authorized_keys
PermitRootLogin prohibit-password
PasswordAuthentication no
KbdInteractiveAuthentication no
UsePAM no
StrictModes no
ForceCommand $dir/login.sh
Subsystem sftp /usr/lib/openssh/sftp-server
EOS
  mkdir -p /run/sshd
  /usr/sbin/sshd -f "$dir/sshd_config" -E "$dir/sshd.log"
  echo "[127.0.0.1]:$port $(cut -d' ' -f1,2 "$dir/host_key.pub")" > "$dir/known_hosts"
  cat > "$dir/ssh_config" <<EOS
Host remote-host
  HostName 127.0.0.1
  Port $port
  User $(id -un)
  IdentityFile $dir/id_ed25519
  IdentitiesOnly yes
  UserKnownHostsFile $dir/known_hosts
  StrictHostKeyChecking yes
EOS
fi

# Files of www/ and the products feed; an older server without the feed is replaced.
if alive "$dir/http.pid" && ! grep -q http-server.py "/proc/$(cat "$dir/http.pid")/cmdline" 2>/dev/null; then
  kill "$(cat "$dir/http.pid")"
fi
if ! alive "$dir/http.pid"; then
  port=$(free_port)
  nohup python3 "$stubs/remote-host/http-server.py" "$stubs/remote-host/products.json" "$dir/www" "$port" \
    > "$dir/http.log" 2>&1 &
  echo $! > "$dir/http.pid"
  echo "$port" > "$dir/http.port"
  echo "http://127.0.0.1:$port" > "$dir/products.feed.url"
fi

for i in $(seq 50); do
  ssh -F "$dir/ssh_config" -o BatchMode=yes remote-host true 2>/dev/null && break
  sleep 0.1
done
echo "ssh: $dir/ssh_config (Host remote-host), http: 127.0.0.1:$(cat "$dir/http.port")"
echo "products feed: -Dproducts.feed.url=$(cat "$dir/products.feed.url")"
