#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and runs Debian's aapt over the
# app's resources and theirs: it writes R for the app and each library package, and the resource APK that
# Robolectric reads.
set -euo pipefail
base="$1"; target="$2"; framework="$3"; extra="$4"
rm -rf "$target/classes" "$target/test-classes" "$target/maven-status" "$target/aars" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/aars" "$target/generated-sources/aapt"
unpack() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
res_args=(-S "$base/src/main/res")
packages="$extra"
for aar in "$target"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); dir="$target/aars/$name"
  mkdir -p "$dir"; unpack "$aar" "$dir"
  [ -f "$dir/classes.jar" ] && unpack "$dir/classes.jar" "$target/classes"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unpack "$jar" "$target/classes"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 1 reads neither aapt2's <id/> items, format= on android: attrs nor forward @id references.
    find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr [^>]*name="android:[^"]*")[^>]*format="[^"]*"#\1#g' \
      -e 's#(<attr )format="[^"]*" (name="android:[^"]*")#\1\2#g'
    find "$dir/res" -name '*.xml' -path '*layout*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ] && [ -f "$dir/AndroidManifest.xml" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
rm -f "$target/classes/META-INF/"*.SF "$target/classes/META-INF/"*.RSA 2>/dev/null || true
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" --extra-packages "${packages#:}" \
  -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
