#!/usr/bin/env bash
# Starts the stubs/ server, runs the app under Robolectric (src/test/java/com/bk/guit/StartApp.java)
# and stops the server. Usage: bash start.sh [query] [row engine]
cd "$(dirname "$0")" || exit 1
java stubs/StubServer.java &
server=$!
trap 'kill $server' EXIT
port=$(grep -o 'HinduFellDue">http://127.0.0.1:[0-9]*' src/main/res/values/strings.xml | grep -o '[0-9]*$')
until (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dquery="${1:-}" -Drow="${2:-}" -Dengine="${3:-0}"
