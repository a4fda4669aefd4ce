#!/usr/bin/env bash
# Run by Maven at generate-sources, after the AARs were copied to target/aar.
# - Each AAR's classes.jar goes onto the class path: unpacked into target/classes, or for the
#   test-only AARs (androidx.test's monitor, espresso's idling resource) copied to target/aar-test.
# - aapt makes R for the app and for every AAR package with resources, and the resource table
#   (target/app.ap_) that Robolectric reads through com/android/tools/test_config.properties.
# - R.id keeps each value that src/main/java/.../R$id.java gives: its constants become public ids.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RID=src/main/java/com/evdetor/quickyoutubesearch/R\$id.java

rm -rf "$T/aar-unpacked" "$T/aar-test" "$T/generated-sources/r" "$T/ids-res" "$T/robolectric-config"
mkdir -p "$T/aar-unpacked" "$T/aar-test" "$T/generated-sources/r" "$T/ids-res/values" "$T/classes" \
         "$T/robolectric-config/com/android/tools"

res=()
packages=()
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    unzip -q -o "$aar" -d "$dir"
    case $name in
        monitor-*) cp "$dir/classes.jar" "$T/aar-test/monitor.jar" ;;
        espresso-idling-resource-*) cp "$dir/classes.jar" "$T/aar-test/espresso-idling-resource.jar" ;;
        *) unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*' ;;
    esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt2 writes <id name=.../>, which aapt1 reads only as an item of type id.
        [ -f "$dir/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$dir/res/values/values.xml"
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    grep -oP 'public static final int \K\w+ = \d+' "$RID" | while read -r id _ value; do
        printf '<item type="id" name="%s"/>\n<public type="id" name="%s" id="0x%08x"/>\n' "$id" "$id" "$value"
    done
    echo '</resources>'
} > "$T/ids-res/values/ids.xml"

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res -S "$T/ids-res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"

cat > "$T/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.evdetor.quickyoutubesearch
EOF
