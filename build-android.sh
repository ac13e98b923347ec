#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin):
# unpacks the AARs' classes, makes R and the resource package with Debian's aapt,
# and builds the native stand-in stubs/vssh into libvssh.so.
# Arguments: aar dir, main classes dir, test classes dir, R source dir, native dir.
set -euo pipefail
aars=$1 classes=$2 testclasses=$3 gen=$4 native=$5
top=$(cd "$(dirname "$0")" && pwd)

res_args=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$aars/$name"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  # androidx.test's monitor is Robolectric's: test class path only.
  dest=$classes; [ "$name" = monitor ] && dest=$testclasses
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$name" != monitor ] && [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done

aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
  "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$aars/../vssh.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.v7.gridlayout:android.support.compat

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -O2 -Wall -Wno-deprecated-declarations -o "$native/libvssh.so" "$top"/stubs/vssh/*.c \
  -I"$java_home/include" -I"$java_home/include/linux" $(pkg-config --cflags --libs libssh vterm libcrypto) -lpthread
