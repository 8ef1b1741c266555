#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and compiles the app's res with theirs through aapt:
# R classes into target/generated-sources/r, the resource package into target/resources.ap_,
# and the test config through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
exploded=$target/aars/exploded
gen=$target/generated-sources/r
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=com.valravik.android
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$exploded/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  classes=$target/test-classes
  [ -f "$target/aars/main/$name.aar" ] && classes=$target/classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$packages" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belratro
PROPS
