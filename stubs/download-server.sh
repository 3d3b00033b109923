#!/bin/bash
# Stand-in for the PostgreSQL download server. Usage: download-server.sh FOLDER [PORT]
# Builds FOLDER/pgsql/mac/postgresql-15.zip, the archive the macOS wizard downloads for a
# version 15 data folder, from this machine's PostgreSQL 15: pgsql/bin/pg_ctl and postgres, the
# server's modules in pgsql/lib (it looks for them in ../lib beside its bin folder) and an empty
# pgsql/share/postgresql/ folder (a local archive is accepted only with a "postgresql" entry).
# Then serves FOLDER on 127.0.0.1:PORT (default 8000); point the wizard at it with
# -Ddownload.url=http://127.0.0.1:PORT/
set -euo pipefail

ROOT=$(realpath -m "${1:?usage: download-server.sh FOLDER [PORT]}")
PORT=${2:-8000}
PG=/usr/lib/postgresql/15

work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir -p "$work/pgsql/bin" "$work/pgsql/lib" "$work/pgsql/share/postgresql" "$ROOT/pgsql/mac"
cp "$PG/bin/pg_ctl" "$PG/bin/postgres" "$work/pgsql/bin/"
cp "$PG"/lib/*.so "$work/pgsql/lib/"
rm -f "$ROOT/pgsql/mac/postgresql-15.zip"
(cd "$work" && python3 -m zipfile -c "$ROOT/pgsql/mac/postgresql-15.zip" pgsql)
rm -rf "$work"
trap - EXIT
exec python3 -m http.server "$PORT" --bind 127.0.0.1 --directory "$ROOT"
