#!/usr/bin/env bash
# Native step of the build (run by Maven in generate-resources): compiles the stand-in for the
# SDK's native library (stubs/native) with the machine's gcc into target/native/lib.so, the file
# the JVM looks for when Session calls System.loadLibrary(""). The JNI headers come from the JDK
# that runs javac, found through its real path, so it builds on x86 and Arm alike.
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ] && jdk=$JAVA_HOME
out=target/native
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
  -o "$out/lib.so" stubs/native/freeway_native.c -lpthread
