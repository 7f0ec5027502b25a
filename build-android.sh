#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks every AAR that Maven
# copied to target/aars, puts its classes on the class path (target/classes, or
# target/test-classes for androidx test AARs), and runs Debian's aapt over the app's, the
# stand-ins' and the AARs' resources. aapt writes final R classes for the app and every
# library package, and the resource package target/app.ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S stubs/android/res)
pkgs=com.github.stephenvinouze.materialnumberpickercore
for aar in "$T"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    out="$T/classes"
    case "$name" in androidx.test.*) out="$T/test-classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    # AndroidX resources (Firebase's graph) clash with the support library's attributes.
    case "$name" in androidx.*) ;; *) [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res") ;; esac
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.pelrovo.app.gosave
PROPS
