#!/bin/bash
# Called by exec-maven-plugin in `initialize`, after maven-dependency-plugin copied the AARs into
# target/aars/{main,test}/<artifact>-<version>.aar.  Does what the Android Gradle plugin would do, minimally:
#  1. AAR classes.jar (and libs/*.jar) -> target/classes (main) or target/test-classes (test):
#     both are on every later class path (kotlinc, javac, surefire); kapt drops its own <output>
#     from its class path, so the pom points kapt's <output> elsewhere
#  2. aapt: app res + every AAR's res -> target/resources.ap_ and R.java for the app package and
#     for every library package (same ids), in target/generated-sources/r
#  3. com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
T="$1"; B="$(cd "$T/.." && pwd)"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || {
  echo "android.sh: needs Debian's aapt and android-framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# Debian's aapt is AAPT1 and AARs are written for AAPT2: rewrite what AAPT1 rejects
patch_res() {
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d'
}

# unzip each copied .aar once (target/aars/<side>/<name>.aar -> target/aars/<side>/<name>/)
for a in "$T"/aars/*/*.aar; do
  [ -e "$a" ] || continue
  d="${a%.aar}"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; patch_res "$d"; fi
done

for side in main test; do
  dest="$T/classes"; [ "$side" = test ] && dest="$T/test-classes"
  mkdir -p "$dest"
  [ -d "$T/aars/$side" ] || continue
  stamp="$dest/.aar-classes.stamp"
  if [ -f "$stamp" ] && [ -z "$(find "$T/aars/$side" -maxdepth 1 -name '*.aar' -newer "$stamp")" ]; then continue; fi
  for d in "$T/aars/$side"/*/; do
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi
    done
  done
  touch "$stamp"
done

resargs=(-S "$B/src/main/res"); pkgs=()
for d in "$T"/aars/*/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then resargs+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# No manifest merger: the manifest packaged into resources.ap_ (the one Robolectric
# reads in binary resources mode, not android_merged_manifest) is the app's, plus the <activity> that
# androidx.compose.ui:ui-test-manifest contributes (createComposeRule() launches ComponentActivity).
mkdir -p "$T/merged"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  "$B/src/main/AndroidManifest.xml" > "$T/merged/AndroidManifest.xml"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r" "$T/assets"
aapt package -f -m --auto-add-overlay \
  -M "$T/merged/AndroidManifest.xml" -I "$FW" "${resargs[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# patch_res dropped android:lStar (API 31) from androidx.core's ColorStateListItem styleable because
# framework-res here is API 29; androidx.core's code still reads R.styleable.ColorStateListItem_android_lStar,
# so give it that field (aliasing the library's own lStar attr) instead of a NoSuchFieldError at run time.
coreR="$T/generated-sources/r/androidx/core/R.java"
if [ -f "$coreR" ] && ! grep -q 'ColorStateListItem_android_lStar' "$coreR"; then
  sed -i -E 's/^(\s*public static final int ColorStateListItem_lStar = ([0-9]+);)/\1\n        public static final int ColorStateListItem_android_lStar = \2;/' "$coreR"
fi

cfg="$T/test-classes/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$T/merged/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=ru.bravitec.heartlog
PROPS
echo "android.sh: $(ls "$T"/aars/*/*.aar | wc -l) AARs, R for app + ${#pkgs[@]} library packages, $(stat -c %s "$T/resources.ap_") bytes resources.ap_"
