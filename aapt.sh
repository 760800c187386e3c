#!/usr/bin/env bash
# Unpacks the support library AARs and runs aapt to make R and target/resources.ap_.
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-libs $T/generated-sources/r
res=""; pkgs=""
for a in $T/aars/app/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for a in $T/aars/test/*.aar; do
    d=$T/aar/test-$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/test-libs -x 'META-INF/*' || [ $? = 11 ]; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res $res -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J $T/generated-sources/r -F $T/resources.ap_
