#!/bin/sh
# Runs a script of steps against the app, the way a user or a host browser would: ./run.sh SCRIPT
# (see README.md). The app runs under Robolectric with the local stand-in server.
if [ -z "$1" ]; then
    echo "usage: ./run.sh SCRIPT" >&2
    exit 2
fi
exec mvn -B -q test -Dtest=Runner -Dsurefire.failIfNoSpecifiedTests=false -Drunner.script="$(realpath "$1")"
