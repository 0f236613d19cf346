#!/bin/bash
# Starts the PostgreSQL server of this machine and creates the role and the databases that the database settings
# (fesa.db.* in src/main/resources/fesa.properties) name: one database per release environment.
# The plug-in creates the tables itself. Run it as root; running it again changes nothing.
set -euo pipefail
cd "$(dirname "$0")/../.."
SETTINGS=src/main/resources/fesa.properties
setting() { sed -n "s/^$1=//p" "$SETTINGS"; }
DB_USER=$(setting fesa.db.user)
DB_PASSWORD=$(setting fesa.db.password)

service postgresql start >/dev/null
for i in $(seq 30); do pg_isready -q -h localhost && break; sleep 1; done

psql_admin() { runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qAt "$@"; }
if [ -z "$(psql_admin -c "SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER'")" ]; then
    psql_admin -c "CREATE ROLE \"$DB_USER\" LOGIN PASSWORD '$DB_PASSWORD'"
fi
for env in DEV PRO; do
    db=$(setting "fesa.db.url.$env"); db=${db##*/}
    if [ -z "$(psql_admin -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
        runuser -u postgres -- createdb -O "$DB_USER" "$db"
    fi
done
