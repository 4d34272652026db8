#!/usr/bin/env bash
# Builds the Android side of the app for Robolectric: unpacks the AARs' classes, compiles and
# links all resources with Debian's aapt2 against Debian's framework-res, keeps the ids of the
# committed R.java files, and writes the config through which Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aapt $T/generated-sources/r
mkdir -p $T/aapt $T/classes $T/test-classes $T/generated-sources/r

# 1. classes of every AAR: the runtime ones for javac, the test ones for surefire
unpack() { # aar dir, classes dir
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$1" != $T/aars ] && [ -e "$T/aars/$name.aar" ] && continue
    rm -rf "$T/aapt/$name" && mkdir -p "$T/aapt/$name"
    unzip -qo "$aar" -d "$T/aapt/$name"
    for jar in "$T/aapt/$name"/classes.jar "$T/aapt/$name"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

# 2. compile the resources of each runtime AAR, then the app's own
libs=() extra=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aapt/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/aapt/$name.zip"
    libs+=(-R "$T/aapt/$name.zip")
  fi
  # packages whose classes read their own R
  if [ -e "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$" > /dev/null; then
    extra+=("$pkg")
  fi
done
aapt2 compile --dir src/main/res -o $T/aapt/app.zip

# 3. the ids of the committed R.java files stay as they are
COMMITTED=(src/main/java/quarorex/PET/R.java src/main/java/androidx/cardview/R.java
           src/main/java/androidx/lifecycle/runtime/R.java)
styles=$(cat src/main/res/values*/*.xml $T/aapt/*/res/values*/*.xml 2>/dev/null |
         sed -n 's/.*<style name="\([^"]*\)".*/\1/p' | sort -u)
awk -v styles="$styles" '
  BEGIN { n = split(styles, s, "\n"); for (i = 1; i <= n; i++) defined[s[i]] = 1 }
  /static final class [a-z]+ *\{/ { type = $0; sub(/.*class /, "", type); sub(/ .*/, "", type) }
  type != "styleable" && /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
    name = $0; sub(/.*static int /, "", name); sub(/ =.*/, "", name)
    value = $0; sub(/.*= /, "", value); sub(/;.*/, "", value)
    if (type == "style") { dotted = name; gsub(/_/, ".", dotted); if (dotted in defined) name = dotted }
    if (!((type "/" name) in seen)) printf "quarorex.PET:%s/%s = 0x%08x\n", type, name, value
    seen[type "/" name] = 1
  }' "${COMMITTED[@]}" > $T/stable-ids.txt

# 4. link everything into one resource table, generating R for the app and the libraries
aapt2 link -o $T/resources.ap_ --manifest src/main/AndroidManifest.xml -I $FRAMEWORK \
  $([ -d src/main/assets ] && echo -A src/main/assets) --auto-add-overlay "${libs[@]}" -R $T/aapt/app.zip \
  --stable-ids $T/stable-ids.txt --java $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${extra[*]}")"
for f in "${COMMITTED[@]}"; do rm -f "$T/generated-sources/r/${f#src/main/java/}"; done

# 5. Robolectric finds the manifest and the resource table through this file
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=quarorex.PET
EOF
