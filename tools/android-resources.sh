#!/usr/bin/env bash
# Does for the JVM build what the Android build does with AARs: puts their classes in target/classes,
# links the app's and the libraries' resources with aapt into target/resources.ap_ and generates each
# library's R class, then tells Robolectric where the manifest and the resources are.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf $t/aar-unpacked $gen
mkdir -p $t/aar-unpacked $gen $t/classes $t/test-classes/com/android/tools
res=()
packages=()
for aar in $t/aar/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt v1 takes ids only as items, and knows no attribute newer than its API 29 framework.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
# The same aapt limit: the copy of the manifest that aapt reads leaves out newer attributes.
mkdir -p $t/aapt
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $t/aapt/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R class is the one in src/main/java.
rm -f $gen/es/evbevo/R.java
# Gives back android:lStar (0x01010647), sorted between android:alpha and the library attributes.
find $gen -name R.java -exec perl -0pi -e 's/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f, )/${1}0x01010647, /;
  s/(ColorStateListItem_(?:alpha|lStar) = )(\d+)/$1.($2 + 1)/ge;
  s/( *)(public static final int ColorStateListItem_android_alpha = 1;)/$1$2\n$1public static final int ColorStateListItem_android_lStar = 2;/' {} +
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=es.evbevo
PROPS
