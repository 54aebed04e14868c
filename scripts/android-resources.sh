#!/usr/bin/env bash
# Called by Maven (generate-sources): opens the AARs Maven copied to <build>/aar, puts their classes
# on the class path (<build>/classes), links the app's and the AARs' resources with Debian's aapt
# into R (one per package) and the resource package, and writes the config Robolectric reads.
set -euo pipefail
base=$1 build=$2 framework=$3
aars=$build/aar-unpacked
rm -rf "$aars" "$build/generated-sources/r"
mkdir -p "$aars" "$build/classes" "$build/generated-sources/r" "$build/test-classes/com/android/tools"
packages=() resources=()
for aar in "$build"/aar/*.aar; do
    dir=$aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$build/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 wants <item type="id" name="x"/> where AARs write <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resources[@]}" \
    -A "$base/src/main/assets" -I "$framework" \
    --extra-packages "$extra" -J "$build/generated-sources/r" -F "$build/resources.ap_"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$build/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.cyronia.amblyopia
PROPS
