#!/usr/bin/env bash
# Links src/main/res with the AARs' res against Debian's framework-res.apk (aapt), writes R for com.syneno
# and each library package, the resource apk Robolectric reads, and unpacks the AARs' classes into target/classes.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
out=target
rm -rf $out/generated-sources/r $out/generated-sources/r-app
mkdir -p $out/classes/com/android/tools $out/generated-sources/r
for aar in $out/aars/*.aar; do
  d=${aar%.aar}
  [ "$d/.unpacked" -nt "$aar" ] && continue
  rm -rf "$d"; unzip -qqo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$d" || [ $? = 11 ]
  [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -x 'META-INF/*' -d $out/classes
  touch "$d/.unpacked"
done
# the test libraries' AARs (Robolectric's androidx.test), for surefire's class path
for aar in $out/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  unzip -qqo "$aar" classes.jar -d "${aar%.aar}" && unzip -qqo "${aar%.aar}/classes.jar" -x 'META-INF/*' -d $out/test-aar-classes
done
res=(-S src/main/res)
pkgs=()
for d in $out/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$framework" -J $out/generated-sources/r --extra-packages "$extra" -F $out/resources.ap_
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(pwd)/$out/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_merged_assets=$(pwd)/src/main/assets
android_custom_package=com.syneno
PROPS
# the app's R apart from the libraries' R (Kotlin sees only the app's; javac compiles both)
mkdir -p $out/generated-sources/r-app/com/syneno
mv $out/generated-sources/r/com/syneno/R.java $out/generated-sources/r-app/com/syneno/R.java
