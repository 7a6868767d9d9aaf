#!/usr/bin/env bash
# Starts the stand-in of the platform database: PostgreSQL in a folder under /tmp on a local port,
# with the login and database that stubs/teams_home names (otmm/otmm), loading schema.sql when the
# database is new. Safe to run again: what is there already is kept.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
PGDATA=${OTMM_PGDATA:-/tmp/otmm-pgdata}
PORT=${OTMM_PGPORT:-55432}
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

as_pg() { if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$1"; else bash -c "$1"; fi; }
psql_pg() { "$BIN/psql" -h localhost -p "$PORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }

if [ ! -s "$PGDATA/PG_VERSION" ]; then
    mkdir -p "$PGDATA"
    [ "$(id -u)" = 0 ] && chown postgres "$PGDATA"
    as_pg "'$BIN/initdb' -D '$PGDATA' -U postgres -A trust" >/dev/null
fi
if ! as_pg "'$BIN/pg_ctl' -D '$PGDATA' status" >/dev/null 2>&1; then
    as_pg "'$BIN/pg_ctl' -D '$PGDATA' -o '-p $PORT -k /tmp' -l '$PGDATA/server.log' -w start" >/dev/null
fi
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_roles WHERE rolname = 'otmm'")" ]; then
    psql_pg -c "CREATE ROLE otmm LOGIN PASSWORD 'otmm'"
fi
if [ -z "$(psql_pg -c "SELECT 1 FROM pg_database WHERE datname = 'otmm'")" ]; then
    psql_pg -c "CREATE DATABASE otmm OWNER otmm"
    PGPASSWORD=otmm "$BIN/psql" -h localhost -p "$PORT" -U otmm -d otmm -v ON_ERROR_STOP=1 -q -f "$here/schema.sql"
fi
echo "PostgreSQL is up on localhost:$PORT, database otmm"
