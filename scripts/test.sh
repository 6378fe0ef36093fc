#!/usr/bin/env bash
# Builds every module and runs all the tests on a clean checkout.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/postgres.sh
mvn -B install
