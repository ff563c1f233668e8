#!/bin/sh
# Builds the MIDlet if needed and opens it in MicroEmulator with the Motorola 176x204 device profile.
# Extra arguments go to MicroEmulator before the JAD (for example --rms memory).
cd "$(dirname "$0")" || exit 1
[ -f target/JewelQuest.jad ] && [ -f target/emulator/microemulator.jar ] || mvn -q -DskipTests package || exit 1
exec java -cp target/emulator/microemulator.jar:src/device org.microemu.app.Main \
    --device org/microemu/device/default/motorola-176x204.xml "$@" target/JewelQuest.jad
