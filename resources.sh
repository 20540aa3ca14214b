#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes where javac and surefire see them, compiles the app's and
# their resources with Debian's aapt into target/resources.ap_ (what Robolectric loads), and
# writes the R classes that the libraries read (the committed R classes are not generated).
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/*.aar; do
    d=$t/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    case $package in androidx.test*) classes=$t/test-classes ;; *) classes=$t/classes ;; esac
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$classes"
    [ -d "$d/res" ] || continue
    # aapt 1 reads <item type="id"/> only, and knows no API 31 attribute android:lStar
    [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' \
        -e '/name="android:lStar"/d' "$d/res/values/values.xml"
    res+=(-S "$d/res")
    [ "$package" = androidx.fragment ] || packages+=("$package")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$t/generated-sources/r/me/ixratro/bedrockstation/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=me.ixratro.bedrockstation
PROPERTIES
