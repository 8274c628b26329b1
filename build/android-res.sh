#!/usr/bin/env bash
# Unpacks the support library's AARs (Maven puts none on a class path) and runs Debian's aapt over
# src/main/res and every AAR's res: it writes R (com.pelnotra.mp3player.R and each library's R) and the
# resource file Robolectric loads (target/resources.ap_).
# Usage: android-res.sh FRAMEWORK_RES_APK [OUT_DIR]  (OUT_DIR defaults to target; run from the project root)
set -euo pipefail
shopt -s nullglob
framework=$1
out=${2:-target}
cd "$(dirname "$0")/.."
x=$out/aars/x
rm -rf "$x" "$out/generated-sources/aapt"
mkdir -p "$x" "$out/classes" "$out/test-classes" "$out/generated-sources/aapt"

res_args=()
packages=()
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$x/$name
    mkdir -p "$dir"
    unzip -q -o "$1" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        # exit 11: an empty jar (support-v4 only gathers the others)
        unzip -q -o "$dir/classes.jar" -d "$2" || [ $? -eq 11 ]
    fi
}
for aar in "$out"/aars/main/*.aar; do
    unpack "$aar" "$out/classes"
    dir=$x/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# Test-only AARs (Robolectric's androidx.test) go to the test classes.
for aar in "$out"/aars/test/*.aar; do
    [ -f "$out/aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${res_args[@]}" \
    -I "$framework" \
    --custom-package com.pelnotra.mp3player \
    --extra-packages "$extra" \
    -J "$out/generated-sources/aapt" \
    -F "$out/resources.ap_"
