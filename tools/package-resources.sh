#!/usr/bin/env bash
# Build step run by Maven (pom.xml): unpacks the AARs that Maven copied to TARGET/aar and
# TARGET/aar-test, puts their classes on the class path, and packages the app's resources with
# Debian's aapt, writing R for the app and for each library, and the file through which
# Robolectric finds the packaged resources.
set -euo pipefail
target=$(cd "$1" && pwd)
project=$(pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=(-S "$project/src/main/res")
packages=()
for kind in aar aar-test; do
    out="$target/classes"
    [ "$kind" = aar-test ] && out="$target/test-classes"
    for archive in "$target/$kind"/*.aar; do
        dir="${archive%.aar}"
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$archive")
        for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$classes" ] && (cd "$out" && jar xf "$classes")
        done
        [ "$kind" = aar ] || continue
        [ -d "$dir/res" ] && resources+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$project/src/main/AndroidManifest.xml" "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$project/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.jaldalix.handheld.cbihandheld
PROPERTIES
