#!/usr/bin/env bash
# Build step (not a stand-in): aapt makes R and the resource table from src/main/res; Robolectric reads
# them through test_config.properties; androidx.test monitor's classes.jar is unpacked for surefire.
set -e
repo="$1"
mkdir -p target/generated-sources/r target/classes/com/android/tools target/native
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/classes/com/android/tools/test_config.properties
unzip -o -q "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar -d target/monitor 2>/dev/null || true
