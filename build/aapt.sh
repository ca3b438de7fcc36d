#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class path and builds R and the resource table with aapt.
set -e
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools
for a in target/aar/*.aar; do
  d=target/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" classes.jar -d "$d"
  case $d in *monitor*|*espresso*) ;; *) unzip -qo "$d/classes.jar" -d target/classes;; esac
done
# AARs whose classes read their own R (CardView, RecyclerView) bring their res/ too.
extra_res=""
for a in com.android.support.cardview-v7-28.0.0 com.android.support.recyclerview-v7-28.0.0; do
  unzip -qo "target/aar/$a.aar" 'res/*' -d "target/aar/$a"; extra_res="$extra_res -S target/aar/$a/res"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $extra_res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages com.cn21.ui.library:cn.com.chinatelecom.account.lib:android.support.v7.cardview:android.support.v7.recyclerview \
  -A src/main/assets -J target/generated-sources/r -F target/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/target/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > target/test-classes/com/android/tools/test_config.properties
