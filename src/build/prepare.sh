#!/usr/bin/env bash
# Build step run by Maven before compiling: unpacks the support libraries' aars onto the classpath,
# compiles the app's and the libraries' resources with aapt into R.java and the resource apk that
# Robolectric reads, and builds the native MP3 encoder lr1 (src/main/c) over libmp3lame.
set -euo pipefail
out=$1; framework=$2
root=$(cd "$(dirname "$0")/../.." && pwd)
mkdir -p "$out/exploded" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/native"
res=(-S "$root/src/main/res"); pkgs=()
for aar in "$out"/aars/*.aar "$out"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$out/exploded/$(basename "$aar" .aar)
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  dest=$out/classes
  case $aar in */test-aars/*) dest=$out/test-classes;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest" -x 'META-INF/*'
  [ "$dest" = "$out/classes" ] || continue
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.welretix.digitalrecorder
PROPS
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$root"/src/main/c/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" "$c" -lmp3lame \
    -o "$out/native/lib$(basename "$c" .c).so"
done
