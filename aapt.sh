#!/bin/bash
# Puts the support AARs' classes on the class path and compiles the resources with Debian's aapt;
# run by Maven (pom.xml) after it lists the AARs in target/aar-main.txt and target/aar-test.txt.
set -e
cd "$(dirname "$0")/target"
rm -rf aar r; mkdir -p aar r classes test-classes/com/android/tools
res=(); pkgs=()
for a in $(tr ':' ' ' < aar-test.txt); do
    d=aar/$(echo "$a" | md5sum | cut -c1-8)  # two AARs share a file name
    unzip -qo "$a" -d $d
    out=test-classes
    if grep -qF "$a" aar-main.txt; then
        out=classes
        [ -d $d/res ] && res+=(-S $d/res)
        [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
    fi
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
    --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tr.com.valmevo\n' \
    "$PWD/../src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
