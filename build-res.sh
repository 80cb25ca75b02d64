#!/usr/bin/env bash
# Android resource and AAR step, run by exec-maven-plugin in generate-sources.
#   $1 = project basedir, $2 = project.build.directory, $3 = framework-res.apk
# Expects maven-dependency-plugin:copy-dependencies to have copied the AARs to
#   $2/aar-files/<artifactId>.aar       (compile and runtime scope: classes and res)
#   $2/test-aar-files/<artifactId>.aar  (test scope: classes only)
# Writes target/resources.ap_ (the table Robolectric loads) and the R classes of the app,
# of the code's own libraries (app.cache, libcalendar, libtextstyle) and of the AARs.
set -euo pipefail
BASE=$1
TARGET=$2
FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}
AAPT2=${AAPT2:-aapt2}
OWN_PACKAGES=app.cache:com.syrato.libcalendar:com.syrato.libtextstyle

command -v "$AAPT2" >/dev/null || { echo "build-res.sh: '$AAPT2' not found (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "build-res.sh: unzip not found (apt-get install -y unzip)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "build-res.sh: $FRAMEWORK_RES missing (apt-get install -y android-framework-res)" >&2; exit 1; }

# 0. unpack the AARs: target/aar-files/<artifactId>.aar -> target/aars/<artifactId>/
unpack_aars() { # from-dir to-dir
  local from=$1 to=$2 f
  [ -d "$from" ] || return 0
  rm -rf "$to"; mkdir -p "$to"
  for f in "$from"/*.aar; do
    [ -f "$f" ] && unzip -qq -o "$f" -d "$to/$(basename "$f" .aar)"
  done
  return 0
}
unpack_aars "$TARGET/aar-files" "$TARGET/aars"
unpack_aars "$TARGET/test-aar-files" "$TARGET/test-aars"

CLASSES=$TARGET/classes
TEST_CLASSES=$TARGET/test-classes
GEN=$TARGET/generated-sources/r
mkdir -p "$CLASSES" "$TEST_CLASSES" "$GEN"

# 1. library bytecode: classes.jar (and libs/*.jar) of every AAR, extracted into the
#    compile output dir so that javac, surefire and the launcher all see it.
extract_jars() { # aar-dir dest
  local d=$1 dest=$2 j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qq -o "$j" -d "$dest" -x 'META-INF/*' 2>&1 | { grep -v 'excluded filename not matched' || true; } >&2
  done
}
for d in "$TARGET"/aars/*/; do extract_jars "$d" "$CLASSES"; done
if [ -d "$TARGET/test-aars" ]; then
  for d in "$TARGET"/test-aars/*/; do extract_jars "$d" "$TEST_CLASSES"; done
fi

# 2. resources: every AAR res dir, and the app's res last (later -R overlays win).
PKGS=("$OWN_PACKAGES")
LIBRES=()
for d in "$TARGET"/aars/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && LIBRES+=("$d")
  # a library needs its own R class if its R.txt lists any symbol
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS+=(-A "$BASE/src/main/assets")

# Fixed ids: res/values/public.xml is turned into an aapt2 --stable-ids file and left out of
# the compile (aapt2 fed public.xml itself moves every other attr into a private type).
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
IDS=$TARGET/aapt2-stable-ids.txt; : > "$IDS"
APPRES=$TARGET/app-res; rm -rf "$APPRES"; cp -r "$BASE/src/main/res" "$APPRES"
rm -f "$APPRES/values/public.xml"
if [ -f "$BASE/src/main/res/values/public.xml" ]; then
  grep -o '<public [^>]*>' "$BASE/src/main/res/values/public.xml" | while read -r tag; do
    t=$(sed -n 's/.* type="\([^"]*\)".*/\1/p' <<<"$tag")
    n=$(sed -n 's/.* name="\([^"]*\)".*/\1/p' <<<"$tag")
    i=$(sed -n 's/.* id="\([^"]*\)".*/\1/p' <<<"$tag")
    echo "$PKG:$t/$n = $i" >> "$IDS"
  done
fi

FLAT=$TARGET/aapt2-flat; rm -rf "$FLAT"; mkdir -p "$FLAT"
OVERLAYS=()
for d in ${LIBRES[@]+"${LIBRES[@]}"}; do
  "$AAPT2" compile --dir "$d/res" -o "$FLAT/$(basename "$d").zip"
  OVERLAYS+=(-R "$FLAT/$(basename "$d").zip")
done
"$AAPT2" compile --dir "$APPRES" -o "$FLAT/app.zip"
OVERLAYS+=(-R "$FLAT/app.zip")

rm -rf "${GEN:?}"/*
"$AAPT2" link --auto-add-overlay --stable-ids "$IDS" \
  --manifest "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${OVERLAYS[@]}" \
  ${ASSET_ARGS[@]+"${ASSET_ARGS[@]}"} \
  --extra-packages "$EXTRA" \
  --java "$GEN" \
  -o "$TARGET/resources.ap_"
