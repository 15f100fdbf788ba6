#!/bin/bash
# Called by Maven at generate-sources, after dependency:copy-dependencies put every AAR in target/aars.
# 1) unzips each AAR and puts its classes.jar (and libs/*.jar) into target/classes (so on compile + test class path)
# 2) compiles app res + all AAR res with aapt v1 into target/resources.ap_ and R.java for app + library packages
# 3) writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
T=$(cd "$1" && pwd); B=$(dirname "$T")
FW=/usr/share/android-framework-res/framework-res.apk
R="$T/generated-sources/r"; X="$T/aar-x"
rm -rf "$R" "$X"; mkdir -p "$R" "$X" "$T/classes" "$T/test-classes/com/android/tools" "$B/.tmp"
RES=(-S "$B/src/main/res"); PKGS=()
for aar in "$T"/aars/*.aar; do
  d="$X/$(basename "$aar" .aar)"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qq -o "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES+=(-S "$d/res")
    # aapt v1 rejects a format on an android: attr inside declare-styleable (constraintlayout 2.0.4; aapt2 accepts it)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' {} +
  fi
  # an R class for each library package, except those whose R.txt says they use no resources
  if [ ! -f "$d/R.txt" ] || [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$T/classes/META-INF"   # AARs' kotlin_module files (Kotlin 1.9 metadata) would upset kotlinc 1.7
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -I "$FW" \
  --extra-packages "$EXTRA" -J "$R" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
P
