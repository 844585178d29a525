#!/usr/bin/env bash
# Android build glue, run by exec-maven-plugin in generate-sources (after
# dependency:copy-dependencies has copied the AARs into target/aar-files{,-test}/).
#  1. unpacks each AAR to target/aars{,-test}/<name>/ and its classes.jar
#     (+ libs/*.jar) into target/classes (test AARs: target/test-classes), which
#     Maven already has on the compile (javac + kotlinc) and test class paths;
#  2. links app res + every AAR's res with Debian's aapt (v1) into
#     target/robolectric/resources.ap_ and generates R.java for the app and every
#     library package into target/generated-sources/aapt;
#  3. builds the JNI stand-in stubs/native/*.c into target/native/;
#  4. copies src/main/java and stubs/ into target/src, less the sources the pom
#     leaves out, for kotlinc and javac.
# Usage: build-android.sh <basedir> <build dir> <java.home> [left-out sources]
set -euo pipefail

BASE=$1
TARGET=$2
JHOME=$3
LEFT_OUT=${4:-}
AARS="$TARGET/aars"
CLASSES="$TARGET/classes"
GEN="$TARGET/generated-sources/aapt"
ROBO="$TARGET/robolectric"
NATIVE="$TARGET/native"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR="$JHOME/bin/jar"

mkdir -p "$NATIVE" "$TARGET/tmp"   # tmp: surefire's java.io.tmpdir

# ---- 1. AAR classes -> target/classes (test-scope AARs -> target/test-classes)
# dependency:copy-dependencies put the .aar files into target/aar-files and
# target/aar-files-test (dependency:unpack-dependencies cannot: "No such
# archiver: 'aar'").
rm -rf "$AARS" "$AARS-test"
for kind in "" "-test"; do
  out="$CLASSES"; [ -n "$kind" ] && out="$TARGET/test-classes"
  mkdir -p "$AARS$kind" "$out"
  for f in "$TARGET/aar-files$kind"/*.aar; do
    [ -f "$f" ] || continue
    d="$AARS$kind/$(basename "$f" .aar)"
    mkdir -p "$d" && (cd "$d" && "$JAR" xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && "$JAR" xf "$j"); fi
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done

# aapt v1 predates the <id name=".."/> shorthand that newer AARs use in values
# ("Found tag id where item is expected"): rewrite it to <item type="id" .../>.
find "$AARS" "$AARS-test" -path '*/res/values*/*.xml' -exec grep -l '<id ' {} + 2>/dev/null \
  | xargs -r sed -i -E 's#<id( [^>]*)/>#<item type="id"\1/>#g'

# ---- 2. resources ----------------------------------------------------------
# Debian's framework-res.apk is API 29. Framework attributes that AARs use but
# that are newer than API 29 get declared in a tiny extra "android" package at
# their real public ids (values from android.R.attr of android-all), passed as a
# second -I. aapt merges it into package 0x01 (it prints harmless
# "entry count inconsistent" warnings).
STUB="$ROBO/framework-stub"
mkdir -p "$STUB/res/values"
cat > "$STUB/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
EOF
cat > "$STUB/res/values/public.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
"$AAPT" package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/stub.apk"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in "$AARS"/*/ "$AARS-test"/*/; do
  [ -d "$aar" ] || continue
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then
    RES_ARGS+=(-S "${aar}res")
  fi
  # every library that has resources needs its own R class
  if [ -s "${aar}R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
ASSET_ARGS=()
[ -d "$BASE/src/main/assets" ] && ASSET_ARGS=(-A "$BASE/src/main/assets")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

rm -rf "$GEN" "$ROBO/resources.ap_" && mkdir -p "$GEN"
if ! "$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" -I "$STUB/stub.apk" \
  --extra-packages "$EXTRA" \
  -J "$GEN" -F "$ROBO/resources.ap_" > "$ROBO/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$ROBO/aapt.log" >&2
  echo "aapt package failed (full log: $ROBO/aapt.log)" >&2
  exit 1
fi

# ---- 3. JNI stand-in ---------------------------------------------------------
OS=$(uname -s | tr 'A-Z' 'a-z')
for c in "$BASE"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  ${CC:-gcc} -shared -fPIC -O2 -Wall \
    -I "$JHOME/include" -I "$JHOME/include/$OS" \
    -o "$NATIVE/lib$(basename "$c" .c).so" "$c"
done

# ---- 4. sources ------------------------------------------------------------
rm -rf "$TARGET/src" && mkdir -p "$TARGET/src"
cp -r "$BASE/src/main/java/." "$TARGET/src/"
[ -d "$BASE/stubs" ] && (cd "$BASE/stubs" && find . \( -name '*.java' -o -name '*.kt' \) -exec cp --parents {} "$TARGET/src/" \;)
for f in $LEFT_OUT; do rm -f "$TARGET/src/$f"; done
