#!/usr/bin/env bash
# Build step run by Maven (antrun) in generate-sources: unpacks the AARs, runs aapt to make R and
# the resource package, builds the native stand-ins, makes the stand-in server's keystore and
# writes Robolectric's test_config.properties.
# Usage: prepare.sh <project dir> <java.home> <build dir>
set -euo pipefail
base="$1"; javahome="$2"; target="${3:-$base/target}"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
         "$target/generated-sources/r" "$target/native"

# 1. AARs: classes and libs into the class path, res and manifest kept for aapt
resdirs=(); packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -f "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
        out="$target/classes"
        grep -q 'package="androidx.test' "$dir/AndroidManifest.xml" && out="$target/test-classes"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; fi
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resdirs+=(-S "$dir/res")
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done

# 2. aapt: R for the app and each AAR package, and the resource package Robolectric reads
extra=$(IFS=:; echo "${packages[*]:-}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --custom-package com.renlelia.qixin ${extra:+--extra-packages "$extra"}

# 3. native stand-ins
for src in "$base"/stubs/native/*.c; do
    [ -f "$src" ] || continue
    lib="$target/native/lib$(basename "$src" .c).so"
    if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ]; then
        gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" -o "$lib" "$src" -lpthread
    fi
done

# 4. the stand-in server's keystore, trusted by the client through javax.net.ssl.trustStore
if [ ! -f "$target/stub-server.jks" ]; then
    "$javahome/bin/keytool" -genkeypair -keyalg RSA -keysize 2048 -alias server -validity 3650 \
        -dname "CN=127.0.0.1" -ext "SAN=ip:127.0.0.1,dns:localhost" \
        -keystore "$target/stub-server.jks" -storepass changeit -keypass changeit >/dev/null 2>&1
fi

# 5. where Robolectric finds the manifest and resources
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.renlelia.qixin
PROPS
