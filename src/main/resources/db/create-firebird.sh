#!/bin/sh
# Creates a company database (the till's and back office's IR.fdb, or an interconnect host's
# <company>.fdb) from firebird/schema.sql, firebird/procedures.sql and seed.sql beside this script.
#   src/main/resources/db/create-firebird.sh <path.fdb> [host[/port]]
# Uses isql-fb (Debian firebird3.0-utils) against a Firebird 3 server, localhost by default, as
# SYSDBA/masterkey unless ISC_USER / ISC_PASSWORD say otherwise. The file must not exist yet and
# its directory must be writable by the server. The rows the seed writes to transaction_log are
# removed, so a new database has nothing to sync.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
db=$1
host=${2:-localhost}
if [ -z "$db" ]; then
	echo "usage: $0 <path.fdb> [host[/port]]" >&2
	exit 2
fi
case "$db" in
	/*) ;;
	*) db="$(pwd)/$db" ;;
esac
{
	echo "CREATE DATABASE '$host:$db' USER '${ISC_USER:-SYSDBA}' PASSWORD '${ISC_PASSWORD:-masterkey}' PAGE_SIZE 8192 DEFAULT CHARACTER SET WIN1252;"
	cat "$dir/firebird/schema.sql" "$dir/firebird/procedures.sql" "$dir/seed.sql"
	echo "DELETE FROM transaction_log;"
	echo "COMMIT;"
} | isql-fb -q -bail -ch UTF8
echo "created $host:$db"
