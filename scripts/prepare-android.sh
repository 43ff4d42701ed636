#!/usr/bin/env bash
# Puts the classes of every AAR that Maven copied to target/aars on the class path (AARs are not
# class-path entries for Maven), then runs Debian's aapt once over the app's and the libraries'
# resources: it writes the R classes (the app's and each library's package) and the binary
# resources that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
rm -rf "$target/aar-exploded" "$gen"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
resdirs=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  dir=$target/aar-exploded/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt1 does not know <id name="x"/> nor the android:lStar attribute of API 31.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
    resdirs+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I "$framework" -S src/main/res "${resdirs[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.apk"
echo "android_resource_apk=$(pwd)/$target/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
