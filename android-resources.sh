#!/usr/bin/env bash
# The Android steps of the Maven build (generate-sources), run after the AARs are copied:
# unpacks them, puts each AAR's classes on the class paths, links all resources with Debian's aapt into
# target/resources.ap_ and writes the library R classes. Argument: Capacitor's src/main folder.
set -euo pipefail
capacitor=$1
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

# Maven puts no AAR on a class path: their classes go where javac and surefire look.
for aar in "$target"/aar/*.aar "$target"/test-aar/*.aar; do
    rm -rf "${aar%.aar}" && mkdir -p "${aar%.aar}" && (cd "${aar%.aar}" && jar xf "$aar")
done
mkdir -p "$target/classes" "$target/test-classes"
for jar in "$target"/aar/*/classes.jar; do (cd "$target/classes" && jar xf "$jar"); done
for jar in "$target"/test-aar/*/classes.jar; do (cd "$target/test-classes" && jar xf "$jar"); done

# aapt v1 does not know the <id name="x"/> tag.
sed -i -E 's|<id name="([^"]+)" */>|<item name="\1" type="id"/>|g' "$target"/aar/*/res/values*/*.xml

libraries=(-S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
    [ -d "${aar%.aar}/res" ] && libraries+=(-S "${aar%.aar}/res")
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar%.aar}/AndroidManifest.xml" | head -n 1)
done

rm -rf "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r src/main/assets/. "$capacitor/assets/native-bridge.js" "$target/assets/"
sed 's/\${applicationId}/com.evrilio.app/' src/main/AndroidManifest.xml >"$target/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S src/main/res "${libraries[@]}" \
    -I "$framework" --extra-packages "$packages" -J "$target/generated-sources/r" \
    -F "$target/resources.ap_" -A "$target/assets"
# The app's own R is src/main/java/com/evrilio/app/R.java, its ids pinned by values/public.xml.
rm "$target/generated-sources/r/com/evrilio/app/R.java"
