#!/usr/bin/env bash
# Links the app's resources and those of its AAR libraries with Debian's aapt (v1): writes R for
# the app and every library package, the resource apk (with the assets) and Robolectric's
# test_config.properties, and puts each AAR's classes into target/classes.
# Argument: the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/../.."
framework=$1
target=$PWD/target
work=$target/aar
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

resources=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    [ -d "$dir/res" ] || continue
    # aapt v1 knows the framework of API 29: folders for API 30 and up name newer resources.
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    # What aapt2 takes and aapt v1 rejects.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([-0-9.]+%)</dimen>#<item type="fraction" name="\1">\2</item>#g' {} +
    for fraction in $(grep -rhoE '<item type="fraction" name="[^"]*"' "$dir/res" | cut -d'"' -f4); do
        grep -rl "@dimen/$fraction\b" "$dir/res" | xargs -r sed -i "s#@dimen/$fraction\b#@fraction/$fraction#g"
    done
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    resources+=(-S "$dir/res")
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.rensato.vistation$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I "$framework" -F "$target/resources.apk" -J "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.rensato.vistation
PROPERTIES
