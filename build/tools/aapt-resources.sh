#!/bin/bash
# Compile Android resources with Debian's aapt (v1) for a plain Maven build.
#   aapt-resources.sh MANIFEST APP_RES_DIR AAR_DIR OUT_DIR
# AAR_DIR holds one folder per unpacked AAR (res/, R.txt, AndroidManifest.xml).
# Writes OUT_DIR/r (R.java for the app package and for every library package that has
# resources, all with the same IDs) and OUT_DIR/resources.ap_ (resources.arsc +
# compiled XML + binary manifest + the app's assets beside APP_RES_DIR, which Robolectric reads).
set -euo pipefail
manifest=$1 appres=$2 aardir=$3 out=$4
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing (ANDROID_FRAMEWORK_RES; Debian: android-framework-res)" >&2; exit 1; }
rm -rf "$out/r"; mkdir -p "$out/r"
# AAR resources are written for aapt2; rewrite what aapt (v1) does not know:
#   <id name="x"/>  ->  <item type="id" name="x"/>
find "$aardir" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e "/android:lStar/d" \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g'
# framework-res.apk of Debian is API 29: drop AAR resource folders for newer API levels
# (e.g. material3's values-v31 dynamic colors, which name @android:color/system_* of API 31+);
# their base folders define the same names, so R and the resource table stay complete.
maxapi=${ANDROID_FRAMEWORK_API:-29}
find "$aardir" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' | while read -r d; do
  api=$(basename "$d" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
  if [ -n "$api" ] && [ "$api" -gt "$maxapi" ]; then echo "aapt: dropping ${d#$aardir/} (API $api > $maxapi)"; rm -rf "$d"; fi
done
args=(-S "$appres") pkgs=()
for d in "$aardir"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
assets=$(dirname "$appres")/assets
[ -d "$assets" ] && args+=(-A "$assets")
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${args[@]}" -I "$framework" \
  -J "$out/r" -F "$out/resources.ap_" ${extra:+--extra-packages "$extra"}
echo "aapt: $(( ${#args[@]} / 2 )) res and asset dirs, $(( ${#pkgs[@]} )) library R packages"
