#!/bin/bash
# Resource step of the build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes where javac and surefire see them, builds the one resource table with
# Debian's aapt (final ids, R of the app and of every library) and compiles the JNI stand-in of stubs/native.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/native

unpack() { # $1 = aar, $2 = classes folder
    local d=$T/aar/x/$(basename "$1" .aar)
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$1" -d "$d"
        # the three fixes for this aapt (ANDROID-BUILD.md)
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
            find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        fi
        for j in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/*' -d "$2"
        done
        touch "$d/.done"
    fi
}
for a in $T/aar/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aar/test/*.aar; do unpack "$a" $T/test-classes; done

args=(); pkgs=com.melvarex.fcframework:com.melvarex.viewer.core
for a in $T/aar/main/*.aar; do
    d=$T/aar/x/$(basename "$a" .aar)
    [ -d "$d/res" ] && args+=(-S "$d/res")
    [ -d "$d/assets" ] && args+=(-A "$d/assets")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -f "$d/R.txt" ] && pkgs="$pkgs:$p"
done
[ -d src/main/assets ] && args=(-A src/main/assets "${args[@]}")
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${args[@]}" \
    -J $T/generated-sources/r -F $T/vanlife.ap_ --extra-packages "$pkgs"
# the pom leaves src/main/java/androidx/** (R classes of another table) out, and with them the generated
# androidx R classes of the same paths: compile those here
javac -nowarn -d $T/classes $(find $T/generated-sources/r/androidx -name R.java)

for c in stubs/native/*.c; do
    [ -f "$c" ] || continue
    J=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
    gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" "$c" -o $T/native/lib$(basename "$c" .c).so
done
