#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt, for Robolectric to load: the app's res/ first, then
# Capacitor's and each unpacked AAR's. Also puts each AAR's classes on the class path (target/classes),
# joins the app's and Capacitor's assets, and writes Robolectric's test_config.properties.
# Run by Maven (pom.xml) after it has copied the AARs into target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/aapt
rm -rf "$out" target/generated-sources/aapt
mkdir -p "$out/res" "$out/assets" target/classes target/generated-sources/aapt target/test-classes/com/android/tools

folders=(-S src/main/res)
packages=(com.getcapacitor.android)

# aapt 10 reads API 29: it stops on android:lStar, on folders for API 30 and later, and on <id name=.../>.
readable() {
  mkdir -p "$2"
  for folder in "$1"/*/; do
    [[ $(basename "$folder") =~ -v([0-9]+) ]] && ((BASH_REMATCH[1] >= 30)) && continue
    cp -r "$folder" "$2/"
  done
  find "$2" -name '*.xml' -exec sed -i -e '/android:lStar/d' -e 's/<id name=/<item type="id" name=/g' {} +
  folders+=(-S "$2")
}

readable "$capacitor/res" "$out/res/capacitor"
for file in target/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$out/aar/$name
  mkdir -p "$aar" && (cd "$aar" && jar xf "$top/$file")
  if [[ -f $aar/classes.jar ]]; then (cd target/classes && jar xf "$top/$aar/classes.jar"); fi
  if [[ -d $aar/res ]] && [[ -n $(ls -A "$aar/res") ]]; then
    readable "$aar/res" "$out/res/$name"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf target/classes/META-INF

cp -r "$capacitor/assets/." src/main/assets/. "$out/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${folders[@]}" -A "$out/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J target/generated-sources/aapt -F "$out/resources.ap_"
# The committed src/main/java/app/garsavan/R.java is the app's R; public.xml keeps its ids.
rm target/generated-sources/aapt/app/garsavan/R.java

cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/$out/assets
android_custom_package=app.garsavan
PROPERTIES
