#!/bin/sh
# Builds the stand-in for the device's PJSIP stack into the folder given (default target/native):
# libpjsua-wrap.so from pjsua_stub.c, and the other libraries PJSUA.java loads first as empty ones.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libpjsua-wrap.so" "$here/pjsua_stub.c" -lpthread
for lib in stlport_shared webrtc_audio_preprocessing crypto ssl h264dec yuv MetaQR; do
    echo '' | gcc -shared -fPIC -x c -o "$out/lib$lib.so" -
done
