#!/usr/bin/env bash
# Puts the AARs that Maven copied into target/aar on the class paths, and makes their R classes and
# the resource apk with Debian's aapt. Run by the pom at generate-sources; $1 is framework-res.apk.
set -euo pipefail
t=target
rm -rf $t/aar/x $t/generated-sources/aapt
mkdir -p $t/aar/x $t/classes $t/test-classes $t/generated-sources/aapt
res=() packages=()
for aar in $t/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  # Test-only AARs go to the test classes
  out=$t/classes; [ -f "$t/aar/main/$name.aar" ] || out=$t/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 knows neither <id name=""/> nor the API 31 attribute android:lStar
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" "${res[@]}" \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $t/resources.ap_
# The app keeps its own hand-written R.java; the jars' manifests are not the build's
rm -f $t/generated-sources/aapt/com/example/imagerecognizer/R.java $t/{classes,test-classes}/META-INF/MANIFEST.MF
