#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/, since Maven puts none on a
# class path. "main": each AAR's classes go into target/classes and Debian's aapt makes the R
# classes of the app and of every AAR, and target/resources.ap_ for Robolectric.
# "test": the test AARs' classes go into target/test-classes.
set -e
cd "$(dirname "$0")"
target=$PWD/target
unpack() { # unpack AAR_FOLDER CLASSES_FOLDER
    for aar in "$target/$1"/*.aar; do
        dir=$target/unpacked-$1/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir" "$target/$2"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$target/$2" && jar xf "$dir/classes.jar"); fi
    done
}
if [ "$1" = test ]; then
    unpack test-aars test-classes
    exit 0
fi
unpack aars classes
res=(-S src/main/res)
packages=
for dir in "$target"/unpacked-aars/*/; do
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages${packages:+:}$package
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
