#!/usr/bin/env bash
# Links the app's resources with each AAR's under Debian's aapt, after Maven has copied the AARs
# into target/aar (main) and target/aar-test (tests only). It writes R.java for the app and for each
# library (--extra-packages), the resource package Robolectric loads (target/app.ap_) and its
# test_config.properties, and puts each AAR's classes on the class paths.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=${a%.aar}; [ -d "$d" ] || unzip -qo "$a" -d "$d"
done
# aapt reads no <id name=".."/> tags (newer lifecycle and savedstate AARs use them).
find $T/aar -path '*/res/values/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
res=() pkgs=()
for d in $T/aar/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
for d in $T/aar-test/*/; do
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/test-classes
done
# Classes that a stand-in in stubs/ replaces (see README): the SDK's copies stay out.
rm -f $T/classes/com/alipay/sdk/app/AuthTask.class $T/test-classes/com/alipay/sdk/app/AuthTask.class
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I $FW --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/app.ap_
here=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$T/app.ap_
android_merged_assets=$here/src/main/assets
android_custom_package=com.nordetor.mjgzyytbx
P
