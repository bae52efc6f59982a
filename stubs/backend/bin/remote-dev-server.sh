#!/bin/sh
# Stands in for the remote IDE backend's launcher: `run <project>` serves the project until killed,
# `status <project>` prints one line of status JSON. The IDE dir is the folder above bin/.
ide="$(cd "$(dirname "$0")/.." && pwd)"
case "$1" in
  run|status) [ $# -eq 2 ] || { echo "usage: $0 run|status <project>" >&2; exit 2; } ;;
  *) echo "usage: $0 run|status <project>" >&2; exit 2 ;;
esac
# Not exec'd, so both this line and the backend's own carry the IDE dir and the project.
python3 "$ide/bin/backend.py" "$1" "$ide" "$2"
