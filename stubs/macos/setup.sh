#!/bin/bash
# Stand-in for the accounting application's macOS installation, laid out on this Debian machine
# (run as root). Re-runnable: it stops, wipes and recreates what it made. It lays out what the
# wizard names for MACOS (OS, Updater, FlexiConfig):
# - Debian's PostgreSQL 15 with PL/Tcl, unzip (Updater.unzipFileMac), the cs_CZ.UTF-8 locale
#   (Updater.initNewDb) and the fonts that Swing needs;
# - the user of OS.getPostgresUser(), with a login shell (pgCtlAction runs su) and in group
#   postgres, which owns the socket folder /var/run/postgresql;
# - the folder of Updater.getInstalledPGSQLPath(), as a link to /usr/lib/postgresql/15/bin;
# - the data folder of Updater.getCurrentPGSQLDataPath(), seeded with a database, a table with
#   rows and one PL/Tcl function of WSPostgreRestore's list, its server stopped;
# - in it the settings file that FlexiConfig reads on MACOS: the new server's port 5435 and the
#   superuser dba (the clusters trust local connections, so the password is not checked).
set -euo pipefail

PG_USER=talretro
PG_BIN=/usr/lib/postgresql/15/bin
APP_HOME="/Library/Application Support/FlexiBee"
DATA="$APP_HOME/Data"
INSTALLED_BIN=/Library/TalreTro-PostgreSQL/bin

if ! dpkg -s postgresql postgresql-pltcl-15 unzip locales fonts-dejavu-core fontconfig >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql postgresql-pltcl-15 unzip locales fonts-dejavu-core fontconfig
fi
if ! locale -a | grep -qx 'cs_CZ.utf8'; then
    sed -i 's/^# *cs_CZ.UTF-8 UTF-8/cs_CZ.UTF-8 UTF-8/' /etc/locale.gen
    grep -qx 'cs_CZ.UTF-8 UTF-8' /etc/locale.gen || echo 'cs_CZ.UTF-8 UTF-8' >> /etc/locale.gen
    locale-gen
fi

id "$PG_USER" >/dev/null 2>&1 || useradd -m -s /bin/bash "$PG_USER"
usermod -a -G postgres "$PG_USER"
install -d -o postgres -g postgres -m 2775 /var/run/postgresql

# Servers left running by an earlier, interrupted run.
for dir in "$APP_HOME"/Data*; do
    if [ -f "$dir/postmaster.pid" ]; then
        su "$PG_USER" -c "$PG_BIN/pg_ctl stop -m immediate -D '$dir'" || true
    fi
done
rm -rf "$APP_HOME"
mkdir -p "$APP_HOME" "$(dirname "$INSTALLED_BIN")"
ln -sfn "$PG_BIN" "$INSTALLED_BIN"

install -d -o "$PG_USER" -m 700 "$DATA"
su "$PG_USER" -c "$PG_BIN/initdb -D '$DATA' -U dba --auth=trust --locale=cs_CZ.UTF-8" >/dev/null
su "$PG_USER" -c "$PG_BIN/pg_ctl start -w -D '$DATA' -l /tmp/macos-standin-seed.log -o '-p 54321 -c listen_addresses='" >/dev/null
psql -q -v ON_ERROR_STOP=1 -h /var/run/postgresql -p 54321 -U dba -d postgres -c "CREATE DATABASE ucetnictvi"
psql -q -v ON_ERROR_STOP=1 -h /var/run/postgresql -p 54321 -U dba -d ucetnictvi <<'SQL'
CREATE EXTENSION pltcl;
CREATE TABLE doklad (id integer PRIMARY KEY, system_user text, castka numeric(12, 2));
INSERT INTO doklad VALUES (1, 'novak', 1200.50), (2, 'svoboda', 80.00);
CREATE FUNCTION tcl_max(integer, integer) RETURNS integer AS $$
    if {$1 > $2} {return $1}
    return $2
$$ LANGUAGE pltcl STRICT;
SQL
su "$PG_USER" -c "$PG_BIN/pg_ctl stop -w -D '$DATA'" >/dev/null

cat > "$DATA/flexibee-server.xml" <<'XML'
<?xml version="1.0" encoding="UTF-8"?>
<properties>
    <entry key="host">localhost</entry>
    <entry key="port">5435</entry>
    <entry key="user">dba</entry>
    <entry key="password">dba</entry>
</properties>
XML
echo "macOS stand-in ready: data in $DATA, installed binaries at $INSTALLED_BIN."
