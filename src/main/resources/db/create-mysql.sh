#!/bin/sh
# Creates a web database (hosted mode and the web shop) on MariaDB/MySQL from mysql/schema.sql and
# seed.sql beside this script.
#   src/main/resources/db/create-mysql.sh <dbname> [mysql client options]
# Without options the client connects as obvanex/obvanex. The database must not exist yet.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
name=$1
if [ -z "$name" ]; then
	echo "usage: $0 <dbname> [mysql client options]" >&2
	exit 2
fi
shift
if [ $# -eq 0 ]; then
	set -- -uobvanex -pobvanex
fi
mysql "$@" -e "CREATE DATABASE \`$name\` DEFAULT CHARACTER SET latin1"
mysql "$@" --default-character-set=utf8mb4 "$name" < "$dir/mysql/schema.sql"
mysql "$@" --default-character-set=utf8mb4 "$name" < "$dir/seed.sql"
echo "created $name"
