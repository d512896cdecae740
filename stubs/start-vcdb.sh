#!/usr/bin/env bash
# Stand-in for the VC database (VCDB), which can't be had here: starts the machine's PostgreSQL
# (Debian's cluster 15/main, installing the postgresql package where it is missing) on
# 127.0.0.1:5432 with password authentication, re-creates role vc and database "VCDB" from
# scratch, loads stubs/vcdb.sql into it and writes /etc/vmware-vpx/vcdb.properties, which
# "-conn embedded" reads. Run it as root.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
password=${VCDB_PASSWORD:-vcdb-standin}

if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
   apt-get update -q
   DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if [ ! -d /etc/postgresql/15/main ]; then
   pg_createcluster 15 main
fi
conf=/etc/postgresql/15/main/postgresql.conf
sed -i -e "s/^#\?listen_addresses.*/listen_addresses = '127.0.0.1'/" -e "s/^#\?port = .*/port = 5432/" "$conf"
# A copy of a machine taken while the server ran keeps its socket lock file, whose PID may now be
# another process's: with the cluster down, that lock is stale.
if pg_lsclusters -h 15 main | grep -qw down; then
   rm -f /var/run/postgresql/.s.PGSQL.5432.lock
fi
pg_ctlcluster 15 main restart || pg_ctlcluster 15 main start

PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -v pwd="$password" <<'SQL'
DROP DATABASE IF EXISTS "VCDB" WITH (FORCE);
DROP ROLE IF EXISTS vc;
SET password_encryption = 'scram-sha-256';
CREATE ROLE vc LOGIN PASSWORD :'pwd';
CREATE DATABASE "VCDB" OWNER vc;
SQL
PGOPTIONS="-c client_min_messages=warning" PGPASSWORD=$password psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5432 -U vc -d VCDB -f "$here/vcdb.sql"

mkdir -p /etc/vmware-vpx
printf 'password=%s\n' "$password" > /etc/vmware-vpx/vcdb.properties
echo "Stand-in VCDB ready on 127.0.0.1:5432 (database VCDB, user vc)"
