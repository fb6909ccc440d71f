#!/bin/sh
# Starts the app's backend and returns once it answers: PostgreSQL with PostGIS (own cluster in
# data/, 127.0.0.1:5433, database "usca" made on first use) and Parse Server on
# http://localhost:1337/parse/ (log: parse-server.log). Quick and harmless when already up.
set -e
cd "$(dirname "$0")"
health() { curl -fs http://localhost:1337/parse/health >/dev/null; }
health && exit 0

[ -d node_modules ] || npm ci --no-audit --no-fund

# POSTGRESQL (postgres won't run as root: run it as the postgres user then)
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
PGDATA=$PWD/data/pg
AS=""
[ "$(id -u)" = 0 ] && AS="runuser -u postgres --"
mkdir -p data
[ -n "$AS" ] && chown postgres data
[ -f "$PGDATA/PG_VERSION" ] || $AS "$PGBIN/initdb" -D "$PGDATA" -U postgres --auth=trust >/dev/null
$AS "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null || $AS "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PWD/data/pg.log" -w \
    -o "-p 5433 -c listen_addresses=127.0.0.1 -c unix_socket_directories=''" start >/dev/null
PSQL="env PGOPTIONS=-cclient_min_messages=warning $PGBIN/psql -h 127.0.0.1 -p 5433 -U postgres -qAt -v ON_ERROR_STOP=1"
$PSQL -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'usca'" | grep -q 1 || $PSQL -d postgres -c "CREATE DATABASE usca"
$PSQL -d usca -c "CREATE EXTENSION IF NOT EXISTS postgis"

# PARSE SERVER
setsid nohup node index.js >>parse-server.log 2>&1 </dev/null &
i=0
until health; do
    i=$((i + 1))
    if [ $i -gt 60 ]; then
        echo "Parse Server did not answer; see server/parse-server.log" >&2
        tail -20 parse-server.log >&2
        exit 1
    fi
    sleep 1
done
echo "Parse Server up at http://localhost:1337/parse/"
