#!/usr/bin/env bash
# Starts the program: PostgreSQL, then the web application in Jetty on
# http://localhost:8080/SASEntCaseManagement; the arguments go to the Jetty command (e.g.
# -Dsearch.config.xml=file:/path/to/my-search-config.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/postgres.sh
mvn -B -q install -DskipTests
exec mvn -B -pl 003_casemgmt jetty:run "$@"
