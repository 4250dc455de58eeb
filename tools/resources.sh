#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied, puts their classes on the
# class paths, and makes R and the resources apk with Debian's aapt; writes Robolectric's test_config.properties.
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for f in $T/test-aars/*.aar; do unzip -qo $f classes.jar -d $T/aar/test && unzip -qo $T/aar/test/classes.jar -d $T/test-classes; done
res=(); pkgs=()
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename $f .aar)
  unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $T/classes; done
  if [ -n "$(find $d/res -type f 2>/dev/null)" ]; then
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --custom-package com.obravik.app --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $T/generated-sources/r -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.obravik.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
