#!/usr/bin/env bash
# Builds the native stand-ins in stubs/native (plain C, no arch flags) into target/native,
# which surefire puts on java.library.path. Args: project dir, JDK home (JNI headers).
set -euo pipefail
base=$1
jdk=$2
out=$base/target/native
mkdir -p "$out"
cflags=(-O2 -Wall -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux")
gcc "${cflags[@]}" -o "$out/libubnt_mp4parser_jni.so" "$base/stubs/native/mp4parser_jni.c"
gcc "${cflags[@]}" -o "$out/libsodiumjni.so" "$base/stubs/native/sodium_jni.c" -lsodium
