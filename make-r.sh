#!/bin/bash
# Run by Maven in generate-sources. Makes R with Debian's aapt from src/main/res and the AARs'
# res, puts the AARs' classes where javac and surefire see them, and writes Robolectric's config.
set -eu
cd "$(dirname "$0")"
root=$PWD t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=(-S src/main/res)
pkgs=com.lannevel.internetreachabilityplugin
for aar in $t/aar/*.aar $t/aar-test/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$root/$aar")
    case $aar in $t/aar-test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    (cd $out && jar xf "$root/$d/classes.jar")
    if [ -d "$d/res" ] && [ "$out" = $t/classes ]; then
        # This aapt reads only the long form of an id item.
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$pkgs" -J $t/generated-sources/r -F $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/resources.apk
android_custom_package=com.lannevel.internetreachabilityplugin
END
