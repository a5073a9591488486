#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the androidx AARs' classes onto the class paths,
# makes R.java and the resource package with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=$(pwd)
T=$B/target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/test-config"
mkdir -p "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/test-config/com/android/tools" "$T/assets"

res=(-S "$B/src/main/res")
pkgs=""
for aar in "$T"/aar/*.aar "$T"/aar-test/*.aar; do
    dir=$T/aar-x/$(basename "$aar" .aar)
    [ -d "$dir" ] && continue          # an app AAR is in the test list too
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$aar" in
        */aar-test/*) out=$T/test-classes ;;
        *) out=$T/classes
           if [ -d "$dir/res" ]; then
               # aapt 1 reads <item type="id">, not aapt2's <id>
               find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
               res+=(-S "$dir/res")
               pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
           fi ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar")
    done
    rm -rf "$out/META-INF"
done

aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "${pkgs#:}" -J "$T/generated-sources/r" -F "$T/skewt.ap_"

cat > "$T/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/skewt.ap_
android_merged_assets=$T/assets
android_custom_package=com.calvonor.skewt
PROPS
