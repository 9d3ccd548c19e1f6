#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# maven-dependency-plugin has copied every AAR to target/aar-files/main/ (compile
# scope) and target/aar-files/test/ (test scope), versions stripped.
#  1. compiles res/ of the app + all AARs with aapt into target/app-res.apk
#     and generates R.java for the app and every library package
#  2. puts each AAR's classes.jar (and libs/*.jar) on the class path by
#     unpacking it into target/classes (test-scoped AARs: target/test-classes)
#  3. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

unjar() { (cd "$2" && jar xf "$1"); }   # jar comes with the JDK; unzip may be absent

mkdir -p $T/classes $T/test-classes $T/generated-sources/r
# unpack each AAR into target/aar/<name>/ (test ones: target/aar-test/<name>/)
rm -rf $T/aar $T/aar-test
for scope in main test; do
  out=$T/aar; [ $scope = test ] && out=$T/aar-test
  for f in $T/aar-files/$scope/*.aar; do
    [ -f "$f" ] || continue
    mkdir -p "$out/$(basename "$f" .aar)"
    unjar "$PWD/$f" "$out/$(basename "$f" .aar)"
  done
done
res_args=(-S src/main/res)
pkgs=()
for d in $T/aar/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$PWD/$d/classes.jar" $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unjar "$PWD/$j" $T/classes; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for d in $T/aar-test/*/; do
  d=${d%/}
  [ -f "$d/classes.jar" ] && unjar "$PWD/$d/classes.jar" $T/test-classes
done

extra=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aapt: ${res_args[*]} --extra-packages $extra"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J $T/generated-sources/r \
  --extra-packages "$extra" \
  -F $T/app-res.apk

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=de.selvilor.mystone
PROPS
