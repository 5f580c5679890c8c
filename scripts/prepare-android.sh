#!/usr/bin/env bash
# Run by Maven in generate-sources: installs the npm packages, unpacks the AARs that
# maven-dependency-plugin copied into target/, and lets Debian's aapt make the R classes and
# the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."

target=target
gen=$target/generated-sources/android
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d node_modules/@capacitor/android ] || [ ! -d node_modules/cordova-android ] || [ ! -d node_modules/jpush-phonegap-plugin ]; then
    npm ci --ignore-scripts --no-audit --no-fund
fi

rm -rf "$target/aar" "$gen" "$target/assets"
mkdir -p "$target/aar" "$gen/com/getcapacitor/android" "$target/classes" "$target/test-classes" "$target/assets"

# Unpacks one AAR and its jars into the given classes folder.
unpack() {
    local aar=$1 classes=$2 dir
    dir=$target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$classes"
    fi
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do
            unzip -qo "$jar" -d "$classes"
        done
    fi
}

for aar in "$target"/aars/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/test-aars/*.aar; do
    unpack "$aar" "$target/test-classes"
done
unzip -qo node_modules/jpush-phonegap-plugin/src/android/libs/jpush-android-4.8.1.jar -d "$target/classes"

cat > "$gen/com/getcapacitor/android/BuildConfig.java" <<'EOF'
package com.getcapacitor.android;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
EOF

# The web assets: the page and Capacitor's bridge script.
cp -r src/main/assets/. "$target/assets/"
cp node_modules/@capacitor/core/native-bridge.js "$target/assets/public/native-bridge.js"

resources=(-S src/main/res -S node_modules/@capacitor/android/capacitor/src/main/res)
packages=com.getcapacitor.android
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${resources[@]}" -A "$target/assets" \
    -I "$framework" -J "$gen" --extra-packages "$packages" \
    -F "$target/resources.ap_"
