#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to target/libs (AARs and jars): their classes go
# to target/classes, their res and Capacitor's go to Debian's aapt, which writes the R classes of
# the library packages and the resource apk (with the assets) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=target; W=$T/android; CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$W" "$T/generated-sources/r"
mkdir -p "$W/assets" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for lib in "$T"/libs/*; do
  name=$(basename "$lib"); name=${name%.*}
  if [[ $lib == *.jar ]]; then unzip -qo "$lib" -d "$T/classes"; continue; fi
  unzip -qo "$lib" -d "$W/$name"
  [[ -f $W/$name/classes.jar ]] && unzip -qo "$W/$name/classes.jar" -d "$T/classes"
  if [[ -d $W/$name/res ]]; then
    res+=(-S "$W/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$W/$name/AndroidManifest.xml" | head -1)")
  fi
done
cp -r "$CAP/res" "$W/capacitor-res"
res+=(-S "$W/capacitor-res")
# Debian's aapt knows no API 31 attributes, nor the short form of an id item.
find "$W" -path '*res/values*' -name '*.xml' -exec sed -i \
  -e 's|<attr name="android:lStar"/>||g' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
cp -r src/main/assets/. "$CAP/assets/." "$W/assets/"
extra=$(IFS=:; echo "${packages[*]}")
# aapt's framework (API 29) lacks the foreground service types of API 30 and 34: they go from its
# copy of the manifest (Robolectric reads the types the code passes to startForeground).
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$W/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -M "$W/AndroidManifest.xml" "${res[@]}" -A "$W/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" -F "$W/resources.ap_"
# The attribute dropped above is still read by androidx's colour-state-list inflater.
find "$T/generated-sources/r" -name R.java -exec sed -i 's|\(public static final int ColorStateListItem\)_lStar = \([0-9]*\);|&\n\1_android_lStar = \2;|' {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$W/resources.ap_
android_custom_package=app.weltalia.android
PROPS
