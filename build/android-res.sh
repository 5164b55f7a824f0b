#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied: their
# classes go to the class paths, their res is compiled with the app's by Debian's aapt into the
# R sources and the resources apk that Robolectric reads (target/app.ap_).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools $T/tmp
res=() pkgs=(cz.broukpytlik.core)
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    out=$T/classes
    if [[ $aar == $T/aar/test/* ]]; then
        [ -e "$T/aar/main/$name.aar" ] && continue
        out=$T/test-classes
    fi
    d=$T/aar/x/$name
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] || continue
    unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
    [ $out = $T/classes ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + && res+=(-S "$d/res")
    # The AAR's code reads its own R, which AARs do not carry.
    grep -qa "${pkg//.//}/R\\$" <(unzip -p "$d/classes.jar") && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/app.ap_
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
