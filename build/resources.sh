#!/bin/bash
# Unpacks the AAR dependencies (classes onto the class path, res/ to aapt) and runs Debian's aapt,
# which writes R.java and the binary resource package that Robolectric loads.
set -e
target="$1"; framework="$2"; root="$(cd "$(dirname "$0")/.." && pwd)"
gen="$target/generated-sources/r"; out="$target/aar"
mkdir -p "$gen" "$out" "$target/classes" "$target/test-aar-classes" "$target/classes/com/android/tools"
resargs=(); packages=()
unpack() { # aar, destination for its classes
  local aar="$1" name; name="$(basename "$aar" .aar)"
  rm -rf "$out/$name"; mkdir -p "$out/$name"
  unzip -q -o "$aar" -d "$out/$name"
  [ -f "$out/$name/classes.jar" ] && unzip -q -o "$out/$name/classes.jar" -d "$2" -x 'META-INF/*'
  if [ -d "$out/$name/res" ] && [ -n "$(ls -A "$out/$name/res")" ]; then
    resargs+=(-S "$out/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$name/AndroidManifest.xml" | head -1)")
  fi
}
for aar in "$target"/aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/classes"; done
for aar in "$target"/test-aars/*.aar; do [ -e "$aar" ] && unpack "$aar" "$target/test-aar-classes"; done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resargs[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} -I "$framework" -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.pelsaza.paid
PROPS
