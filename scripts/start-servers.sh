#!/usr/bin/env bash
# Starts the database servers the tests use; safe to run twice (a server already up is left alone).
#
# PostgreSQL 15: a cluster of its own in a temporary folder, on 127.0.0.1:55432, user postgres with
#   password postgres (scram-sha-256 authentication, so a wrong password is refused).
#   JDBC URL: jdbc:postgresql://127.0.0.1:55432/postgres.
# Firebird 3: Debian's firebird3.0-server (installed when missing) on localhost:3050 with the
#   legacy SYSDBA/masterkey, since Jaybird 2.2 speaks only legacy authentication.
set -euo pipefail

PG_BIN=/usr/lib/postgresql/15/bin
PG_PORT=55432
PG_DIR=/tmp/nl.ixvodex.sql-postgresql
FB_CONF=/etc/firebird/3.0/firebird.conf
FB_SECURITY_DB=/var/lib/firebird/3.0/system/security3.fdb

port_open() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

wait_for_port() {
    for _ in $(seq 1 60); do
        port_open "$1" && return 0
        sleep 1
    done
    echo "$2 is not listening on 127.0.0.1:$1" >&2
    return 1
}

start_postgresql() {
    if runuser -u postgres -- "$PG_BIN/pg_ctl" status -D "$PG_DIR/data" >/dev/null 2>&1; then
        echo "PostgreSQL already running on 127.0.0.1:$PG_PORT"
        return
    fi
    # The server refuses to run as root, so the cluster belongs to postgres.
    if [ ! -f "$PG_DIR/data/PG_VERSION" ]; then
        rm -rf "$PG_DIR"
        mkdir -p "$PG_DIR"
        echo postgres >"$PG_DIR/pwfile"
        chown -R postgres: "$PG_DIR"
        runuser -u postgres -- "$PG_BIN/initdb" -D "$PG_DIR/data" -U postgres --auth=scram-sha-256 --pwfile="$PG_DIR/pwfile" \
            -E UTF8 --locale=C.UTF-8 >"$PG_DIR/initdb.log"
    fi
    runuser -u postgres -- "$PG_BIN/pg_ctl" start -w -D "$PG_DIR/data" -l "$PG_DIR/server.log" \
        -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $PG_DIR"
    echo "PostgreSQL running: jdbc:postgresql://127.0.0.1:$PG_PORT/postgres, user postgres, password postgres"
}

start_firebird() {
    if port_open 3050; then
        echo "Firebird already running on 127.0.0.1:3050"
        return
    fi
    if [ ! -x /usr/sbin/fbguard ]; then
        apt-get update
        DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server
        # Where the package starts the server itself, it is stopped for the steps below.
        if port_open 3050; then /etc/init.d/firebird3.0 stop; fi
    fi
    if ! grep -q '^AuthServer = Legacy_Auth, Srp' "$FB_CONF"; then
        printf '%s\n' 'AuthServer = Legacy_Auth, Srp' 'UserManager = Legacy_UserManager, Srp' 'WireCrypt = Enabled' >>"$FB_CONF"
    fi
    # The server is stopped here, so isql-fb opens the security database itself.
    echo "create or alter user SYSDBA password 'masterkey' using plugin Legacy_UserManager; commit;" |
        isql-fb -user SYSDBA "$FB_SECURITY_DB"
    /usr/sbin/fbguard -daemon -forever
    wait_for_port 3050 Firebird
    echo "Firebird running on 127.0.0.1:3050"
}

start_postgresql
start_firebird
