#!/usr/bin/env bash
# Build step (not a stand-in): the local database asset is made from src/main/sql/schema.sql; aapt makes R and the resource table from src/main/res; Robolectric reads
# them through test_config.properties; androidx.test monitor's classes.jar is unpacked for surefire from the aar the pom resolves
# (its path is the first argument: the pom passes the resolved artifact's file, project.artifactMap(androidx.test:monitor)).
set -e
monitor="$1"
[ -f "$monitor" ] || { echo "build-res.sh: androidx.test monitor aar not found: '$monitor'" >&2; exit 1; }
python3 src/main/sql/make_db.py src/main/sql/schema.sql src/main/assets/UserDatabaseAndroid.sql
mkdir -p target/generated-sources/r target/classes/com/android/tools target/native
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/classes/com/android/tools/test_config.properties
jh="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
# native stand-ins (stubs/): libepub-jni.so for EpubJni, libiconv.so for the scanner's loadLibrary
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o target/native/libepub-jni.so stubs/epubjni/epubjni.c
gcc -shared -fPIC -O2 -o target/native/libiconv.so stubs/native/iconv.c
unzip -o -q "$monitor" classes.jar -d target/monitor
