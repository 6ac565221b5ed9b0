#!/bin/sh
# Starts slapd for the LDAP back end on 127.0.0.1:3389 with a new database in a temporary folder
# (default /tmp/zallarex-slapd, or $1) and loads directory.ldif. Stops one it started before.
# Needs Debian's slapd and ldap-utils. Stop: kill $(cat /tmp/zallarex-slapd/slapd.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
dir=${1:-/tmp/zallarex-slapd}
url=ldap://127.0.0.1:3389/
pid=$(cat "$dir/slapd.pid" 2>/dev/null || true)   # only if that process is still our slapd
if [ -n "$pid" ] && [ "$(cat /proc/$pid/comm 2>/dev/null)" = slapd ] && kill "$pid"; then sleep 1; fi
rm -rf "$dir" && mkdir -p "$dir/db"
sed -e "s|@DIR@|$dir|g" -e "s|@SCHEMA@|$here/../../main/resources/ldap/zallarex.schema|g" \
    "$here/slapd.conf" > "$dir/slapd.conf"
/usr/sbin/slapd -f "$dir/slapd.conf" -h "$url"
i=0
until ldapsearch -x -H "$url" -b "" -s base >/dev/null 2>&1; do
    i=$((i+1)); [ $i -lt 50 ] || { echo "slapd did not start" >&2; exit 1; }; sleep 0.2
done
ldapadd -x -H "$url" -D cn=admin,dc=example,dc=com -w secret -f "$here/directory.ldif" >/dev/null
echo "slapd on $url, pid $(cat "$dir/slapd.pid"), folder $dir"
