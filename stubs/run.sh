#!/usr/bin/env bash
# Starts the server stand-in and the MIDlet in MicroEmulator with the device stand-in and the
# settings in stubs/local.jad; under its own Xvfb when no display is set. CLEAN=1 starts with
# empty record stores (kept in target/emu-home).
set -u
cd "$(dirname "$0")/.."
mvn -q compile || exit 1
JAR=$(mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout | tr ':' '\n' | grep microemulator)
MIDLET=$(sed -n 's/^MIDlet-1:.*, *//p' stubs/local.jad | tr -d '\r')
STATE=target/emu-home
[ "${CLEAN:-0}" = 1 ] && rm -rf "$STATE"
mkdir -p "$STATE"
PIDS=
trap 'kill $PIDS 2>/dev/null' EXIT
java stubs/server/MapServer.java 8777 &
PIDS="$!"
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :99 -screen 0 1024x768x24 -nolisten tcp &
	PIDS="$PIDS $!"
	export DISPLAY=:99
fi
sleep 3
# The device descriptor is read from the class path, so the project root is on it. The phone's
# default charset is ISO-8859-1.
java -Dfile.encoding=ISO-8859-1 -Duser.home="$STATE" -cp "target/classes:.:$JAR" org.microemu.app.Main \
	--logCallLocation false --device stubs/device/device.xml --propertiesjad stubs/local.jad --quit "$MIDLET"
