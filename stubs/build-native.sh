#!/bin/sh
# Compiles the stand-ins for the native libraries (stubs/*/native/*.c) into OUT_DIR, named as this
# platform names them (libNAME.so); the stand-in server serves them from the classpath at
# stubs/native/. Usage: build-native.sh OUT_DIR JAVA_HOME
set -e
out=$1; jdk=$2
mkdir -p "$out"
for name in belrebex prinevio; do
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$(dirname "$0")/$name/native/$name.c"
done
