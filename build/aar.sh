#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AndroidX AARs that maven-dependency-plugin copied to target/aar (classes of main/ into target/classes,
# of test/ into target/test-classes), links their resources with the app's through Debian's aapt into
# one table (target/app.ap_), compiles the libraries' R classes from it, and tells Robolectric where
# the manifest and the table are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar/x" "$t/r"
mkdir -p "$t/aar/x" "$t/r" "$t/classes" "$t/test-classes/com/android/tools"
res=() paquets=()
for genre in main test; do
  sortie=$t/classes
  [ $genre = test ] && sortie=$t/test-classes
  for aar in "$t/aar/$genre"/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$sortie"
    done
    if [ $genre = main ] && [ -d "$d/res" ]; then
      # aapt v1 (framework API 29) rejects <id name="x"/> and does not know android:lStar (API 31).
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' \
        -e 's#android:lStar=#android_lStar=#g' {} +
      res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && paquets+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
# Its framework table (API 29) lacks the camera and microphone service types (API 30): aapt gets a copy
# of the manifest without them; Robolectric reads the manifest itself.
mkdir -p "$t/manifeste"
sed -E 's/\s*android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$t/manifeste/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
  -M "$t/manifeste/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/app.ap_" -J "$t/r" \
  --extra-packages "$(IFS=:; echo "${paquets[*]}")"
# The app's own R.java is hand-written (res/values/public.xml pins its ids): aapt's copy is dropped.
rm "$t/r/com/tallevex/live/R.java"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.ap_" \
  > "$t/test-classes/com/android/tools/test_config.properties"
