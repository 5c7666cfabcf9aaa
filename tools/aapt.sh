#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources:
#   aapt.sh <basedir> <build dir (target)> <framework-res.apk> <jar tool>
# Needs Debian's packages aapt and android-framework-res.
# Inputs : src/main/AndroidManifest.xml, src/main/res, target/aar-files/*.aar (copied in 'initialize')
# Outputs: target/aar/<group.artifact-version>/    each AAR unpacked
#          target/classes/**                       classes of every AAR's classes.jar and libs/*.jar
#          target/generated-sources/r/**/R.java    app package + every library package that has an R.txt
#          target/aapt/resources.ap_               binary resources APK read by Robolectric
set -euo pipefail
BASE=$1
OUT=$2
FW=${3:-/usr/share/android-framework-res/framework-res.apk}
JAR=${4:-jar}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "framework-res.apk not found at $FW (apt-get install android-framework-res)" >&2; exit 1; }

# --- unpack AARs; their classes go to target/classes ---
# unzip is much faster than one 'jar' JVM per archive; jar (from the JDK running Maven) is the fallback
extract() {  # extract <archive> <dest dir>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$JAR" xf "$1"); fi
}
# target/classes starts empty each build: kapt sees it, and classes left from an earlier build (Dagger's
# MembersInjectors among them) would stop it from generating them again
rm -rf "$OUT/aar" "$OUT/classes"
mkdir -p "$OUT/aar" "$OUT/classes"
for f in "$OUT"/aar-files/*.aar; do
  [ -e "$f" ] || continue
  d="$OUT/aar/$(basename "$f" .aar)"
  mkdir -p "$d"
  extract "$f" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then extract "$j" "$OUT/classes"; fi
  done
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF"

# --- aapt ---
res_args=(-S "$BASE/src/main/res")   # first -S wins on conflicts: the app's own resources
pkgs=()
# every AAR unpacked above (R.txt, res/, AndroidManifest.xml), appcompat first so that
# its definitions win over those of its dependencies
mapfile -t all_dirs < <(find "$OUT/aar" -name AndroidManifest.xml -printf '%h\n' | LC_ALL=C sort)
aar_dirs=()
for d in "${all_dirs[@]}"; do [[ $d == */appcompat-v7/* ]] && aar_dirs+=("$d"); done
for d in "${all_dirs[@]}"; do [[ $d == */appcompat-v7/* ]] || aar_dirs+=("$d"); done
for d in "${aar_dirs[@]}"; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    case " ${res_args[*]} " in *" $d/res "*) ;; *) res_args+=(-S "$d/res");; esac
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    case " ${pkgs[*]:-} " in *" $pkg "*) ;; *) pkgs+=("$pkg");; esac
  fi
done

rm -rf "$OUT/generated-sources/r"
mkdir -p "$OUT/generated-sources/r" "$OUT/aapt"
extra=$(IFS=:; echo "${pkgs[*]}")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m \
  --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FW" \
  "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$OUT/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$OUT/aapt/resources.ap_"
set +x
