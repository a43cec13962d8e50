#!/usr/bin/env bash
# Builds the suite and starts it in a MicroEmulator window: the launcher DRAVINEX with its programs.
# The program's classes and the stand-ins of stubs/ come before MicroEmulator's jars on the class path.
# The stand-in gateway of the browser runs beside it on 127.0.0.1:8080 while the window is open.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$HOME/.microemulator/filesystem/E:"
java -cp target/classes gateway.Gateway 8080 &
gateway=$!
trap 'kill $gateway 2>/dev/null' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad src/main/jad/DRAVINEX.jad DRAVINEX.DRAVINEX_2 "$@"
