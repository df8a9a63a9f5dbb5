#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes in target/classes, compiles the resources with Debian's aapt (R.java and
# the resource apk that Robolectric reads) and makes the key store of the service stand-in (stubs/).
set -eu
t=target
mkdir -p $t/aar-x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes -x 'META-INF/*' '*module-info.class'
  done
  # these two clash with their androidx twins (attributes of other formats)
  case "$aar" in *com.android.support.support-compat-*|*com.android.support.coordinatorlayout-*) ;;
    *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/service.p12 ] || keytool -genkeypair -keystore $t/service.p12 -storetype PKCS12 -storepass changeit \
  -alias service -keyalg RSA -dname CN=service.example -ext SAN=dns:service.example -validity 3650
