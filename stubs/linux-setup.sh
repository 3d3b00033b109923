#!/bin/bash
# Stand-in for the accounting application's Linux installation (run as root on Debian).
# Re-runnable: it drops and recreates what it made. It lays out what the headless upgrade
# (HeadlessUpdate 5433 5434 15 15) expects:
# - Debian's PostgreSQL 15 with PL/Tcl;
# - the old cluster, named as Updater.copyDatabases names it, on port 5433, and a new empty
#   cluster "upgrade" on port 5434, both with the superuser dba holding a password;
# - a seeded database on the old cluster: a table with a column system_user, a view over it and
#   the PL/Tcl functions of WSPostgreRestore.OLD_TCL_FUNCTIONS_TO_EXCLUDE;
# - the connection settings file that FlexiConfig reads on Linux, pointing at the old cluster.
set -euo pipefail

OLD_CLUSTER=flexibee
NEW_CLUSTER=upgrade
PASSWORD=dba-secret
CONFIG_DIR=/etc/flexibee

if ! dpkg -s postgresql postgresql-pltcl-15 >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-pltcl-15
fi

for spec in "$OLD_CLUSTER:5433" "$NEW_CLUSTER:5434"; do
    name=${spec%%:*}
    port=${spec##*:}
    if pg_lsclusters -h | awk '{print $1 "/" $2}' | grep -qx "15/$name"; then
        pg_dropcluster --stop 15 "$name"
    fi
    pg_createcluster -p "$port" 15 "$name" >/dev/null
    pg_ctlcluster 15 "$name" start
    su postgres -c "psql -q -p $port -d postgres -c \"CREATE ROLE dba SUPERUSER LOGIN PASSWORD '$PASSWORD'\""
done

export PGPASSWORD=$PASSWORD
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5433 -U dba -d postgres -c "CREATE DATABASE ucetnictvi"
psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p 5433 -U dba -d ucetnictvi <<'SQL'
CREATE EXTENSION pltcl;
CREATE TABLE doklad (id integer PRIMARY KEY, system_user text, castka numeric(12, 2));
INSERT INTO doklad VALUES (1, 'novak', 1200.50), (2, 'svoboda', 80.00), (3, 'system_user', 15.25);
CREATE VIEW doklad_souhrn AS SELECT system_user, sum(castka) AS celkem FROM doklad GROUP BY system_user;
CREATE FUNCTION tcl_max(integer, integer) RETURNS integer AS $$
    if {$1 > $2} {return $1}
    return $2
$$ LANGUAGE pltcl STRICT;
CREATE FUNCTION tcl_upper(text) RETURNS text AS $$
    return [string toupper $1]
$$ LANGUAGE pltcl STRICT;
SQL

mkdir -p "$CONFIG_DIR"
cat > "$CONFIG_DIR/flexibee-server.xml" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<properties>
    <entry key="host">127.0.0.1</entry>
    <entry key="port">5433</entry>
    <entry key="user">dba</entry>
    <entry key="password">$PASSWORD</entry>
</properties>
XML
echo "Linux stand-in ready: old cluster 15/$OLD_CLUSTER on 5433, new cluster 15/$NEW_CLUSTER on 5434."
