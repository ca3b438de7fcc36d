#!/usr/bin/env bash
# Stand-in CalDAV server for runs and tests: Debian's radicale (apt-get install radicale), plain
# HTTP on 127.0.0.1, serving the collection the app's sync engine uses,
# /caldav/principals/0_col_default/ (CALDAV_URL in com.cn21.calendar.sync.CalendarSyncManager is
# https://calendar.example/caldav/principals/0_col_default/). The app's URL stays as written:
# calendar.example resolves to 127.0.0.1 through stubs/server/hosts, and the local stand-in server
# (standin.StandInServer, on 443) passes /caldav/ on to this radicale (standin.CalendarHandler,
# -Dstandin.caldav.url). Any user name and password are accepted.
# Usage: start.sh DIR [PORT]   (port 5232 by default). The process id is written to DIR/pid.
set -eu
dir=$(mkdir -p "$1" && cd "$1" && pwd); port=${2:-5232}
col="$dir/collections/collection-root/caldav/principals/0_col_default"
mkdir -p "$col"
[ -f "$col/.Radicale.props" ] || echo '{"tag": "VCALENDAR"}' > "$col/.Radicale.props"
# The collection sits three levels deep, which radicale's built-in rights refuse; allow all.
printf '[all]\nuser: .*\ncollection: .*\npermissions: RrWw\n' > "$dir/rights"
printf '[server]\nhosts = 127.0.0.1:%s\n[auth]\ntype = none\n[rights]\ntype = from_file\nfile = %s\n[storage]\nfilesystem_folder = %s\n' \
  "$port" "$dir/rights" "$dir/collections" > "$dir/config"
radicale --config "$dir/config" > "$dir/radicale.log" 2>&1 &
echo $! > "$dir/pid"
