#!/usr/bin/env bash
# Build step run by Maven (compile), with the build directory as $1 and the JDK as $2: compiles
# the app's JNI code in src/main/jni with gcc for this machine into $1/native/libxml2.so
# (Xml2Bridge's library "xml2", over Debian's libxml2: package libxml2-dev); the tests find it
# through java.library.path.
set -euo pipefail
target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
jdk=$2
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" $(xml2-config --cflags) \
  "$base/src/main/jni/xml2bridge.c" -o "$target/native/libxml2.so" $(xml2-config --libs)
