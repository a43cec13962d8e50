#!/usr/bin/env bash
# Builds the suite and starts it in a MicroEmulator window: the launcher DRAVINEX with its programs.
# The program's classes and the stand-ins of stubs/ come before MicroEmulator's jars on the class path.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
mkdir -p "$HOME/.microemulator/filesystem/E:"
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --usesystemclassloader --impl org.microemu.cldc.file.FileSystem \
  --propertiesjad src/main/jad/DRAVINEX.jad DRAVINEX.DRAVINEX_2 "$@"
