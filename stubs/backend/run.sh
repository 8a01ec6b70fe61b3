#!/usr/bin/env bash
# Starts or stops the app's local backend (see server.js): PostgreSQL on 127.0.0.1:5433 and
# parse-server on 127.0.0.1:1337. "start" installs the npm packages when missing, begins with an
# empty database and waits until the server answers; "stop" ends both.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
pgbin=/usr/lib/postgresql/15/bin
pgdata=${POKERTIME_PGDATA:-/tmp/pokertime-pg}
pgport=5433
run_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

case "${1:-start}" in
  start)
    "$0" stop
    [ -d "$here/node_modules" ] || (cd "$here" && npm ci --no-audit --no-fund)
    rm -rf "$pgdata" "$here/data"
    mkdir -p "$pgdata" "$here/data"
    [ "$(id -u)" = 0 ] && chown postgres "$pgdata"
    run_pg "$pgbin/initdb" -D "$pgdata" -U postgres --auth=trust >/dev/null
    run_pg "$pgbin/pg_ctl" -D "$pgdata" -o "-p $pgport -k /tmp -c listen_addresses=127.0.0.1" -l "$pgdata/log" -w start >/dev/null
    run_pg "$pgbin/createdb" -h 127.0.0.1 -p $pgport -U postgres pokertime
    (cd "$here/data"; nohup node "$here/server.js" > "$here/data/server.log" 2>&1 & echo $! > "$here/data/server.pid")
    for _ in $(seq 1 120); do
      if grep -q "backend ready" "$here/data/server.log" 2>/dev/null; then echo "backend ready"; exit 0; fi
      kill -0 "$(cat "$here/data/server.pid")" 2>/dev/null || break
      sleep 0.5
    done
    cat "$here/data/server.log"; echo "backend did not start" >&2; exit 1
    ;;
  stop)
    if [ -f "$here/data/server.pid" ]; then
      pid=$(cat "$here/data/server.pid")
      kill "$pid" 2>/dev/null || true
      while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
    fi
    rm -f "$here/data/server.pid"
    if [ -f "$pgdata/PG_VERSION" ]; then run_pg "$pgbin/pg_ctl" -D "$pgdata" -m fast -w stop >/dev/null 2>&1 || true; fi
    ;;
esac
