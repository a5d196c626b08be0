#!/bin/bash
# Stops the HXH stub server and Azurite started by stubs/hxh/start.sh (by the process ids it recorded).
HERE=$(cd "$(dirname "$0")" && pwd)
WORK=${HXH_STUB_DIR:-$HERE/../../target/hxh-stub}
for p in hxh-stub azurite; do
  [ -f "$WORK/$p.pid" ] && kill "$(cat "$WORK/$p.pid")" 2>/dev/null
  rm -f "$WORK/$p.pid"
done
exit 0
