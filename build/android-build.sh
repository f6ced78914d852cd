#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied
# every AAR to target/aar/main (compile+runtime scope) and target/aar/test (test-only).
#  1. AAR classes.jar (+ libs/*.jar)  -> target/classes | target/test-classes
#  2. aapt (Debian, Android 10) compiles app + AAR resources -> target/android/resources.ap_
#     and R.java for the app and for every AAR package that has an R.txt
#  3. javac R.java                     -> target/classes | target/test-classes
#  4. com/android/tools/test_config.properties for Robolectric (binary resources; 4.18.1 reads
#     android_merged_manifest, android_resource_apk, android_custom_package; assets go in the .ap_)
set -euo pipefail
cd "${1:-.}"
T=target
A=$T/android
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(grep -o 'package="[^"]*"' src/main/AndroidManifest.xml | head -1 | cut -d'"' -f2)
command -v aapt >/dev/null && [ -f "$FW" ] ||
  { echo "need Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

rm -rf "$A"; mkdir -p "$A/x" "$A/assets" "$A/gen"
main_res=() test_res=() main_pk=() test_pk=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  mkdir -p "$dest"
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$A/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest"
    done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      if [ $scope = main ]; then main_res+=(-S "$d/res"); else test_res+=(-S "$d/res"); fi
    fi
    if [ -s "$d/R.txt" ]; then   # the library reads <its package>.R at run time
      pk=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
      if [ $scope = main ]; then main_pk+=("$pk"); else test_pk+=("$pk"); fi
    fi
  done
done

# aapt 1 from Android 10 links against framework-res 29: drop what needs a newer framework.
# - androidx.core declares <attr name="android:lStar"/> (API 31) in a styleable
# - aapt2 shorthand <id name="x"/> -> <item name="x" type="id"/>
sed -i -e '/<attr name="android:lStar"\/>/d' -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
  "$A"/x/*/res/values/values.xml

extra=$(IFS=:; echo "${main_pk[*]}:${test_pk[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FW" \
  -S src/main/res "${main_res[@]}" "${test_res[@]}" \
  -A "$A/assets" \
  -J "$A/gen" --extra-packages "$extra" --output-text-symbols "$A" \
  -F "$A/resources.ap_" 2> >(grep -v 'libpng warning' >&2)

# R classes: main libraries -> classes, test-only libraries -> test-classes
srcs() { for p in "$@"; do echo "$A/gen/${p//.//}/R.java"; done; }
# the app keeps its own R.java (ids pinned by res/values/public.xml): only the libraries' R here
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(srcs "${main_pk[@]}")
[ ${#test_pk[@]} -eq 0 ] || javac -nowarn -encoding UTF-8 --release 17 -d "$T/test-classes" $(srcs "${test_pk[@]}")

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$A/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-build: ${#main_pk[@]}+${#test_pk[@]} library R classes, $(unzip -l "$A/resources.ap_" | tail -1)"
