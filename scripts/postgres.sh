#!/usr/bin/env bash
# Starts the local PostgreSQL 15 cluster and makes the case-management role and database.
# The web application reaches it on localhost:5432 as casemgmt/casemgmt, database casemgmt.
set -euo pipefail
if ! pg_ctlcluster 15 main status >/dev/null 2>&1; then
  pg_ctlcluster 15 main start
fi
as_postgres() { if [ "$(id -u)" = 0 ]; then su postgres -c "$1"; else sh -c "$1"; fi; }
as_postgres "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='casemgmt'\"" | grep -q 1 \
  || as_postgres "psql -c \"CREATE ROLE casemgmt LOGIN PASSWORD 'casemgmt'\""
as_postgres "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='casemgmt'\"" | grep -q 1 \
  || as_postgres "psql -c 'CREATE DATABASE casemgmt OWNER casemgmt'"
