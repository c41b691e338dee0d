#!/bin/bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt.
# Called by Maven (generate-sources) with the build directory and the framework-res.apk to link against.
set -e
target="$1"
framework="$2"
root="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
gen="$target/generated-sources/r"
res="$target/aar-res"

mkdir -p "$target/classes" "$gen" "$res" "$target/test-classes/com/android/tools"

for aar in "$target"/aar-files/*.aar; do
    dir="$aars/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    fi
done

# AAR classes (classes.jar and libs/*.jar) go where javac and surefire both see them.
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
done

# AAR resources, with <id name="x"/> rewritten as aapt v1 reads it; the R of every AAR package
# but androidx.recyclerview, whose R is a source file of the app.
args=()
packages="com.evtevio.core"
for dir in "$aars"/*/; do
    name="$(basename "$dir")"
    package="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        rm -rf "$res/$name"
        cp -r "$dir/res" "$res/$name"
        find "$res/$name" -name '*.xml' -path '*values*' -exec \
            sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        args+=(-S "$res/$name")
    fi
    if [ -n "$package" ] && [ "$package" != "androidx.recyclerview" ] && [ -f "$dir/classes.jar" ]; then
        packages="$packages:$package"
    fi
done

aapt package -f -m --auto-add-overlay \
    -J "$gen" \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${args[@]}" \
    -A "$root/src/main/assets" \
    --extra-packages "$packages" \
    -I "$framework" \
    -F "$target/resources.ap_" > "$target/aapt.log" 2>&1 || status=$?
grep -v "nothing matches overlay file" "$target/aapt.log" || true
[ -z "$status" ]

# What Robolectric reads to load the linked resources in its binary mode.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.evtevio.happimeter
PROPS
