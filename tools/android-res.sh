#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
#   $3 = file written by dependency:build-classpath (includeTypes=aar): ':'-separated .aar paths,
#        in Maven's classpath order (declared deps first, then transitive)
# Does three things:
#   1. explodes every .aar into target/aar/<n>-<artifact>/
#   2. unzips each aar's classes.jar (+ libs/*.jar) into target/classes, so javac and surefire see them
#   3. runs Debian's aapt once over app res + all library res dirs -> R.java for the app package and
#      every library package (--extra-packages) + the binary resources apk Robolectric loads, with
#      src/main/assets in it (Robolectric's AssetManager reads the assets from that apk)
set -euo pipefail
BASE=$1; BUILD=$2; AAR_LIST=$3
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
EXPLODED=$BUILD/aar
CLASSES=$BUILD/classes
GEN=$BUILD/generated-sources/r
APK=$BUILD/app-resources.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

# up-to-date check: same aar list, no newer res/manifest/tools, outputs present
STAMP=$BUILD/android-res.stamp
if [ -f "$STAMP" ] && [ -f "$APK" ] && [ -d "$GEN" ] && [ -f "$CLASSES/.aar-classes" ] && cmp -s "$AAR_LIST" "$STAMP" &&
   [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/assets" "$MANIFEST" "$(dirname "$0")" -newer "$STAMP" | head -1)" ]; then
  echo "android-res: up to date"
  exit 0
fi

rm -rf "$EXPLODED" "$GEN" "$STAMP"
mkdir -p "$EXPLODED" "$GEN" "$CLASSES"

app_pkg=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
res_args=(-S "$BASE/src/main/res")   # first -S wins on duplicate resources
pkgs=(com.obmenix.android com.dorvofen.comments com.dorvofen.praisecrosspromotions)   # the app's other R packages
n=0
IFS=':' read -r -a aars < "$AAR_LIST" || true   # no trailing newline -> read returns 1
for aar in "${aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  d=$EXPLODED/$(printf '%03d' $n)-$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d "$CLASSES"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$CLASSES"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ]; then pkgs+=("$pkg"); fi
done
# aapt2-only syntax and cross-library attr clashes -> aapt1-compatible (rewrites target/aar only)
lib_res=()
for ((i = 3; i < ${#res_args[@]}; i += 2)); do lib_res+=("${res_args[i]}"); done
python3 "$(dirname "$0")/aapt1_compat.py" "$BASE/src/main/res" "${lib_res[@]}"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

log=$BUILD/aapt.log
if ! aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${res_args[@]}" \
  -A "$BASE/src/main/assets" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK" > "$log" 2>&1; then
  grep -v 'libpng warning' "$log" >&2
  echo "aapt failed; full output in $log" >&2
  exit 1
fi
touch "$CLASSES/.aar-classes"
cp "$AAR_LIST" "$STAMP"
echo "aapt: $APK + R.java for $app_pkg and ${#pkgs[@]} library packages (log: $log)"
