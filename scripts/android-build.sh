#!/bin/sh
# Unpacks the Android libraries (aar) that Maven copied into target/aar and target/aar-all, puts
# their classes on the class path (target/classes, or target/test-classes for test-only ones) and
# links the resources of the app and the libraries with Debian's aapt2 into target/resources.ap_
# and the R classes under target/generated-sources/aapt.
set -e
base=$1
t=$base/target
rm -rf "$t/aapt" "$t/generated-sources/aapt"
mkdir -p "$t/aapt/flat" "$t/aapt/unpacked" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"
links=""
extra=""
for aar in "$t"/aar-all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aapt/unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest=$t/classes
  [ -f "$t/aar/$name.aar" ] || dest=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$dest" && unzip -q -o "$jar" -x 'META-INF/*')
  done
  [ -f "$t/aar/$name.aar" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/aapt/flat/$name.flat.zip"
    links="$links -R $t/aapt/flat/$name.flat.zip"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # Packages with a hand-written R class in src/main/java keep it.
  if [ -s "$dir/R.txt" ] && [ ! -f "$base/src/main/java/$(echo "$pkg" | tr . /)/R.java" ]; then
    extra="$extra${extra:+:}$pkg"
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$t/aapt/flat/app.flat.zip"
mkdir -p "$base/src/main/assets"
aapt2 link --auto-add-overlay --manifest "$base/src/main/AndroidManifest.xml" \
  $links -R "$t/aapt/flat/app.flat.zip" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --java "$t/generated-sources/aapt" --extra-packages "$extra" \
  --stable-ids "$base/scripts/stable-ids.txt" -o "$t/resources.ap_"
