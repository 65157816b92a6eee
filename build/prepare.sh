#!/usr/bin/env bash
# Build step between dependency resolution and compilation (run by the pom):
# 1. every AAR unpacked into target/aars, and its classes (classes.jar, libs/*.jar) into target/classes;
# 2. aapt: R for the app and for every AAR package, and the resource APK that Robolectric reads;
# 3. the sources to compile: src/main/java and the stand-ins in stubs/java, less the files listed in
#    build/excluded-sources.txt.
set -euo pipefail
target=$1
excluded=$2
top=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
classes=$target/aar-classes
mkdir -p "$classes" "$aars" "$target/classes"

for file in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

packages=()
resdirs=()
assetdirs=()
[ -d "$top/src/main/assets" ] && assetdirs+=(-A "$top/src/main/assets")
for aar in "$aars"/*/; do
  stamp=$aar/.unpacked
  if [ ! -e "$stamp" ]; then
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    touch "$stamp"
  fi
done
cp -r "$classes"/. "$target/classes"
# AARs, and stand-ins in stubs/ that bring resources of their own (a res/ beside an AndroidManifest.xml)
for lib in "$aars"/*/ "$top"/stubs/*/; do
  if [ -d "${lib}assets" ] && [ -n "$(ls -A "${lib}assets")" ]; then assetdirs+=(-A "${lib}assets"); fi
  [ -d "$lib"res ] && [ -f "$lib"AndroidManifest.xml ] || continue
  resdirs+=(-S "${lib}res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib"AndroidManifest.xml | head -n 1)")
done

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resdirs[@]}" \
  "${assetdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=com.cysadex.cp.Cable_Bahamas_Ltd_5126
PROPS

src=$target/main-sources
rm -rf "$src" && mkdir -p "$src"
for root in src/main/java stubs/java; do
  [ -d "$top/$root" ] || continue
  (cd "$top/$root" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
    | { grep -vxF -f <(grep -v '^#' "$excluded" | sed -n "s|^$root/||p"; echo '//none//') || true; } \
    | tar -cf - -T - | tar -xf - -C "$src")
done
