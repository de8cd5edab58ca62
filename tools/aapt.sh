#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied into target/aars: their classes go
# onto the class path (target/classes), their resources into Debian's aapt, which makes
# R for the app and for each library package.
set -e
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
RES="-S src/main/res"
PKGS="com.soltador.common:com.soltador.utilities"
for aar in $T/aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
        RES="$RES -S $dir/res"
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PKGS="$PKGS:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES \
    -A src/main/assets -I "$FRAMEWORK_RES" -J $T/generated-sources/r \
    --extra-packages "$PKGS" -F $T/resources.ap_
