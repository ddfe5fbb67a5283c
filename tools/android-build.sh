#!/usr/bin/env bash
# Build step run by Maven (generate-sources): explodes the AARs that copy-dependencies put in
# target/aar-files, unpacks their classes onto the class paths and has Debian's aapt make R and
# the resource APK that Robolectric loads.
set -eu
T=target
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r $T/assets
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  [ -d "$d" ] || unzip -qo "$f" -d "$d"
  case $(basename "$d") in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qon "$j" -d "$out"; done
done
res=() pkgs=com.app.library
for d in $(ls -d $T/aar/*/ | sort); do
  if [ -d "$d/res/values" ]; then
    res+=(-S "${d}res")
    pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A $T/assets \
  --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.cyritro.deltaleakdetector
P
