#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar (classes onto the class path, res for aapt), then
# makes R for the app and each library with resources, and the resource package that Robolectric
# loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
# unzip answers 11 for a jar that holds nothing but META-INF
unjar() { unzip -qqo "$1" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? = 11 ]; }
res=(-S src/main/res)
pkgs=()
for a in "$t"/aar/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -qo "$a" -d "$d"
    unjar "$d/classes.jar" "$t/classes"
    for j in "$d"/libs/*.jar; do [ ! -e "$j" ] || unjar "$j" "$t/classes"; done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
for a in "$t"/aar-test/*.aar; do
    unzip -p "$a" classes.jar > "$t/test-lib.jar" && unjar "$t/test-lib.jar" "$t/test-classes"
done
mkdir -p "$t/generated-sources/r" "$t/classes/com/android/tools"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=beldadex.solutions.com.usca
PROPS
