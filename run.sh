#!/usr/bin/env bash
# Starts the game in MicroEmulator's window, straight into the MIDlet, with the JAD's properties,
# and the track server stand-in (stubs/trackserver) on this machine as the emulator's HTTP proxy.
#   ./run.sh             online menu shown, tracks kept in target/tracks
#   HTTP=OFF ./run.sh    starts with "HTTP: OFF" in the JAD: the online menu item is gone
set -e
cd "$(dirname "$0")"
[ -f target/linerider.jar ] || mvn -B -q package -DskipTests
ME=${M2_REPO:-$HOME/.m2/repository}/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar
PORT=${PORT:-8123}
JAD=target/LineRider.jad
if [ "$HTTP" = OFF ]; then
    JAD=target/LineRider-offline.jad
    { cat target/LineRider.jad; echo "HTTP: OFF"; } > "$JAD"
fi
mkdir -p target/tracks
java stubs/trackserver/TrackServer.java "$PORT" target/tracks &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$ME" org.microemu.app.Main \
    --appclasspath target/linerider.jar --propertiesjad "$JAD" LineRider
