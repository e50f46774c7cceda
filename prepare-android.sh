#!/bin/sh
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs.
#  - unzips each AAR into target/aars/x/<name>/
#  - puts main AAR classes (classes.jar + libs/*.jar) into target/classes, test AAR classes into target/test-classes
#  - runs aapt once: R.java for the app + every library package, and the binary resource APK for Robolectric
set -e
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] ||
  { echo "missing tools: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
rm -rf $T/aars/x $T/generated-sources/r
mkdir -p $T/aars/x $T/classes $T/test-classes $T/generated-sources/r
RES=""; PKGS=""
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aars/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case "$aar" in $T/aars/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $out
  done
  case "$aar" in $T/aars/test/*) continue ;; esac
  if [ -d "$d/res" ]; then
    # drop API 30+ resource dirs (values-v31, ...): they reference attrs/colors missing from the API 29 framework-res
    find "$d/res" -maxdepth 1 -type d -name '*-v3[0-9]' -exec rm -rf {} +
    # aapt v1 quirks (AAPT2 accepts these): no <id name=".."/> shorthand; no format= on references to android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item type="dimen" format="fraction" name="\1">\2</item>|g' {} +
    # aapt v1 can't forward-reference ids (@id/x used before @+id/x): make every layout/menu/xml reference create it
    find "$d/res" ! -path '*/values*' -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
  -I $FW -J $T/generated-sources/r --extra-packages "${PKGS#:}" \
  -F $T/resources.ap_
