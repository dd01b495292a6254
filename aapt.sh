#!/bin/sh
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin copied every AAR to target/aar.
# Unpacks the AARs' classes.jar into target/classes, links all res/ with aapt2 against Android 10 framework-res
# into target/app.ap_ plus R classes for the app and every AAR package, and writes Robolectric's test_config.
set -e
cd target
rm -rf res r && mkdir -p res r
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i '/android:lStar/d' {} +  # API 31 attr, unknown to Android 10 framework-res
  aapt2 compile --dir $d/res -o res/$(basename $d).zip
done
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest ../src/main/AndroidManifest.xml \
  --auto-add-overlay $(for z in res/*.zip; do printf -- '-R %s ' $z; done) \
  --java r --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd: -) \
  -o app.ap_
javac -nowarn -d classes $(find r -name R.java)
mkdir -p classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.dalranex.yuanye\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/app.ap_" > classes/com/android/tools/test_config.properties
