#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes where Maven's class
# paths already look (target/classes or target/test-classes), and for "main" builds the resource
# apk and all R.java files with Debian's aapt.
# usage: aar.sh main|test BASEDIR BUILDDIR [FRAMEWORK_RES_APK]
set -euo pipefail
kind=$1; base=$2; out=$3; fw=${4:-/usr/share/android-framework-res/framework-res.apk}
src="$out/aar/$kind-files"; dst="$out/aar/$kind"
classes="$out/classes"; [ "$kind" = test ] && classes="$out/test-classes"
rm -rf "$dst"; mkdir -p "$dst" "$classes"
shopt -s nullglob
for f in "$src"/*.aar; do
  d="$dst/$(basename "$f" .aar)"
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    unzip -q -o "$j" -d "$classes"
  done
  # Debian's aapt (v1) does not know aapt2's <id name="x"/> shorthand: spell it as an <item>
  for v in "$d"/res/values*/*.xml; do
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
  done
done
[ "$kind" = main ] || exit 0

# Attributes newer than the framework we link against (Debian's framework-res is Android 10, API 29;
# androidx.core declares android:lStar, API 31) make aapt fail: drop those declarations from the
# libraries' values (the matching R.styleable index then does not exist: only code that reads it breaks).
aapt dump resources "$fw" 2>/dev/null \
  | sed -n 's/.*spec resource 0x[0-9a-f]* android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$out/aar/framework-attrs.txt"
for a in $(cat "$dst"/*/res/values*/*.xml 2>/dev/null \
             | grep -oE '<(attr|item) name="android:[A-Za-z0-9_]+"' | sed -E 's/.*android:([A-Za-z0-9_]+)"/\1/' | sort -u \
             | comm -23 - "$out/aar/framework-attrs.txt"); do
  echo "aar.sh: android:$a is not in $(basename "$fw"): dropped from the libraries' resources" >&2
  sed -i -E "/<attr name=\"android:$a\"[^>]*\/>/d; /<item name=\"android:$a\">.*<\/item>/d" "$dst"/*/res/values*/*.xml
done

res_args=(); pkgs=()
for d in "$dst"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library with a non-empty R.txt reads its own R class at run time: generate one for it
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
gen="$out/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
set -x
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$out/merged-manifest/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" \
  -I "$fw" \
  -F "$out/resources.ap_" \
  -J "$gen" \
  --extra-packages "$extra"
