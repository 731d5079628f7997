#!/bin/sh
# Maven puts no AAR on a class path and knows no Android resources. This unpacks the AARs that
# dependency:copy-dependencies left in target/aars (the test ones in target/test-aars), puts their
# classes into target/classes (target/test-classes), has Debian's aapt make R for the app and for
# each library package, and the resource APK, and writes the test config that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res="" pkgs=""
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case $aar in
        */test-aars/*) unzip -q -o "$dir/classes.jar" -d "$t/test-classes"; continue ;;
        *) [ ! -f "$dir/classes.jar" ] || unzip -q -o "$dir/classes.jar" -d "$t/classes" ;;
    esac
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    # androidx res repeats the support library's with other attribute formats: the latter serve both
    case $aar in */androidx.*) ;; *) [ -z "$(ls "$dir/res" 2>/dev/null)" ] || res="$res -S $dir/res" ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
    --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:)" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.almevo.orangemewatch
EOF
