#!/usr/bin/env bash
# Starts what the program and its tests need on this machine, and does nothing for what already runs:
# - MariaDB 11 (the given SQL needs 11.6 or MySQL 8; Debian 12 ships 10.11), built once from Debian 13's packages into
#   $AUTOCODE_DB_ROOT and started on 127.0.0.1:$AUTOCODE_DB_PORT, with the database and user that application.yml names;
# - Redis on 127.0.0.1:6379.
set -eu
ROOT=${AUTOCODE_DB_ROOT:-/var/tmp/autocode-mariadb}
PORT=${AUTOCODE_DB_PORT:-3307}
DB=${AUTOCODE_DB_NAME:-autocode}
USER_NAME=${AUTOCODE_DB_USER:-autocode}
PASSWORD=${AUTOCODE_DB_PASSWORD:-autocode}

if ! redis-cli -h 127.0.0.1 -p 6379 ping >/dev/null 2>&1; then
  redis-server --daemonize yes --bind 127.0.0.1 --port 6379 --save "" --appendonly no --dir /tmp --logfile /tmp/redis-autocode.log
fi

sql() { chroot "$ROOT" mariadb -uroot --protocol=socket -S /run/mysqld/mysqld.sock "$@"; }

if [ ! -x "$ROOT/usr/sbin/mariadbd" ]; then
  command -v debootstrap >/dev/null || { apt-get update -qq && apt-get install -y -qq debootstrap >/dev/null; }
  MIRROR=$(grep -rhoE 'https?://[^ ]+/debian/?$' /etc/apt/sources.list /etc/apt/sources.list.d/ 2>/dev/null | grep -v snapshot | head -n 1)
  rm -rf "$ROOT"
  debootstrap --variant=minbase --include=mariadb-server trixie "$ROOT" "$MIRROR" >/tmp/autocode-debootstrap.log 2>&1
fi

if ! sql -e 'select 1' >/dev/null 2>&1; then
  mkdir -p "$ROOT/run/mysqld"
  chroot "$ROOT" chown mysql:mysql /run/mysqld
  [ -d "$ROOT/var/lib/mysql/mysql" ] || chroot "$ROOT" mariadb-install-db --user=mysql >/dev/null
  setsid nohup chroot "$ROOT" /usr/sbin/mariadbd --user=mysql --port="$PORT" --bind-address=127.0.0.1 \
    --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci --lower-case-table-names=1 \
    >/tmp/autocode-mariadb.log 2>&1 < /dev/null &
  for _ in $(seq 60); do sql -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
fi

sql -e "create database if not exists \`$DB\` character set utf8mb4;
create user if not exists '$USER_NAME'@'%' identified by '$PASSWORD';
create user if not exists '$USER_NAME'@'localhost' identified by '$PASSWORD';
grant all on \`$DB\`.* to '$USER_NAME'@'%';
grant all on \`$DB\`.* to '$USER_NAME'@'localhost';"
echo "MariaDB $(sql -N -e 'select version()') on 127.0.0.1:$PORT, Redis on 127.0.0.1:6379"
