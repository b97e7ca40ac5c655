#!/usr/bin/env bash
# Build step for Maven (generate-sources): unpacks the AARs that Maven copied, puts their classes on
# the class path and makes R and the resource table (resources.ap_, read by Robolectric) with
# Debian's aapt.
set -euo pipefail
target=${1:-target}
res=()
packages=com.example.anshul.webview
mkdir -p "$target/classes" "$target/generated-sources/r"
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}/
    unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$aar"res ] && res+=(-S "$aar"res)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_" \
    --custom-package com.lannodor.lannodor --extra-packages "$packages"
