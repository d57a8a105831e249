#!/usr/bin/env bash
# Unpacks each AAR's classes into target/classes (androidx.test's monitor into target/test-classes),
# then makes R (app and libraries) and the resource APK with Debian's aapt, and the AIDL
# interfaces with Debian's aidl.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/generated-sources/aidl $T/aar-res
res_args=()
packages=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$T/classes
  [[ $name == monitor-* || $name == espresso-* ]] && dest=$T/test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
for f in $(find src/main/aidl -name '*.aidl'); do
  grep -q '^parcelable' "$f" || aidl -Isrc/main/aidl -o $T/generated-sources/aidl "$f"
done
