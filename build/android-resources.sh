#!/usr/bin/env bash
# Maven reads no AAR: this unpacks the AARs that the build copied to target/aar/<scope>, puts their
# classes in target/classes (test scope: target/test-classes) and links the resources with Debian's
# aapt into target/resources.ap_, with the R classes of the app and of each library.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=() pkgs=()
for aar in "$t"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  d="$t/aar-x/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  out="$t/classes"; [ "$scope" = test ] && out="$t/test-classes"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then
    # aapt1 takes no <id name=".."/> and doesn't know android:lStar.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
      -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
  -m -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
