#!/bin/bash
# Android "build" steps Maven can't do itself. Run by exec-maven-plugin in generate-sources with $1 = ${project.build.directory}.
# Inputs (copied by maven-dependency-plugin in initialize): target/android/{aar,aar-jetify,test-aar,jetifier}
# Outputs: target/classes (unzipped AAR classes.jar + libs/*.jar), target/test-classes (androidx.test monitor),
#          target/generated-sources/r (R.java for app + every library package), target/android/res.ap_,
#          target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
T=$(cd "$1" && pwd); B=$(cd "$(dirname "$0")/.." && pwd); A=$T/android
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f $FW ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

# 1. Jetifier: android.support.* -> androidx.* in classes, res XML and manifests of support-library-era AARs
rm -rf $A/aar-jetified $A/x && mkdir -p $A/aar-jetified $A/x
JCP=$(ls $A/jetifier/*.jar | paste -sd:)
ARGS=(); for f in $A/aar-jetify/*.aar; do ARGS+=("$f" "$A/aar-jetified/$(basename $f)"); done
java -cp "$JCP" $B/build/Jetify.java "${ARGS[@]}" >/dev/null

# 2. unpack every AAR; its classes.jar and libs/*.jar go into target/classes (javac + surefire see them there)
mkdir -p $T/classes $T/test-classes/com/android/tools
ORDER=()
for f in $A/aar-jetified/*.aar $A/aar/*.aar; do
  n=$(basename $f .aar); unzip -q -o $f -d $A/x/$n; ORDER+=($A/x/$n)
  for j in $A/x/$n/classes.jar $A/x/$n/libs/*.jar; do
    [ -f "$j" ] && { unzip -q -o "$j" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' -d $T/classes 2>/dev/null || [ $? -eq 11 ]; }
  done
done
for f in $A/test-aar/*.aar; do unzip -q -o -d $A/x/$(basename $f .aar) $f; unzip -q -o $A/x/$(basename $f .aar)/classes.jar -d $T/test-classes; done
rm -f $T/classes/module-info.class

# 3. aapt (v1): merge app res + all library res/assets (first -S wins on duplicates), R.java for app + library packages
SARGS=(-S $B/src/main/res); AARGS=(); PKGS=()
[ -d $B/src/main/assets ] && AARGS+=(-A $B/src/main/assets)
for d in "${ORDER[@]}"; do
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && SARGS+=(-S $d/res)
  [ -d $d/assets ] && AARGS+=(-A $d/assets)
  if [ -s $d/R.txt ] || [ -d $d/res ]; then PKGS+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)); fi
done
rm -rf $T/generated-sources/r && mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M $B/src/main/AndroidManifest.xml "${SARGS[@]}" "${AARGS[@]}" \
  -I $FW -J $T/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F $A/res.ap_

# 4. tell Robolectric where the binary resources and the (hand-merged) manifest are
PKG=$(grep -o 'package="[^"]*"' $B/src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' $A/res.ap_ $B/src/main/AndroidManifest.xml $PKG \
  > $T/test-classes/com/android/tools/test_config.properties
echo "prepare-android: ${#ORDER[@]} AARs, ${#PKGS[@]} R packages, res.ap_ $(stat -c %s $A/res.ap_) bytes"
