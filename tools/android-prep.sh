#!/usr/bin/env bash
# Android build steps Maven has no plugin for: unpack the AARs (jetifying the ones built on the old
# support library), compile the resources with Debian's aapt, write R for every package that reads
# its own R, point Robolectric at the result, and lay out the sources that are in the build.
# Usage (from the pom): bash tools/android-prep.sh <local maven repository> <app package>
set -euo pipefail
M2=$1 PKG=$2
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [[ -f $FW ]] || { echo "android-prep: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf $T/aar-x $T/aar-classes $T/aar-res $T/generated-sources/r $T/android $T/src-main $T/native
mkdir -p $T/aar-x $T/aar-classes $T/aar-res $T/generated-sources/r $T/android $T/src-main $T/native $T/test-classes $T/jetified

# 1. Jetifier over the AARs outside androidx and material (they may name android.support.*)
jcp=""
for a in com/android/tools/build/jetifier/jetifier-processor/1.0.0-beta10 com/android/tools/build/jetifier/jetifier-core/1.0.0-beta10 \
         com/google/code/gson/gson/2.8.0 org/ow2/asm/asm/8.0.1 org/ow2/asm/asm-util/8.0.1 org/ow2/asm/asm-tree/8.0.1 \
         org/ow2/asm/asm-analysis/8.0.1 org/ow2/asm/asm-commons/8.0.1 org/jdom/jdom2/2.0.6 org/jetbrains/kotlin/kotlin-stdlib/1.7.22 \
         org/jetbrains/annotations/13.0; do
  jcp="$jcp:$(ls $M2/$a/*.jar | head -1)"
done
jin=()
for f in $T/aar/main/*.aar $T/aar/test/*.aar; do
  case $(basename "$f") in androidx.*|com.google.android.material.*) ;; *) jin+=("$f");; esac
done
if ((${#jin[@]})); then java -cp "${jcp#:}" tools/Jetify.java $T/jetified "${jin[@]}"; fi

# 2. unpack: main AARs' classes join the compile path; test-only AARs go to test-classes
unpack() { # aar dest-classes
  local n; n=$(basename "$1" .aar); local d=$T/aar-x/$n
  [[ -d $d ]] && return 0
  mkdir -p "$d"; unzip -qo "$1" -d "$d"
  local j=$1; [[ -f $T/jetified/$n.aar ]] && { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$T/jetified/$n.aar" -d "$d"; }
  for c in "$d"/classes.jar "$d"/libs/*.jar; do [[ -f $c ]] && unzip -qo "$c" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
  if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    cp -r "$d/res" "$T/aar-res/$n"
    # aapt v1 reads older forms: <id/> items, no format on android: attrs in styleables, @+id for forward ids
    find "$T/aar-res/$n" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)">[^<]*</id>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$T/aar-res/$n" -name '*.xml' \( -path '*layout*' -o -path '*/xml*' \) -exec sed -i 's#="@id/#="@+id/#g' {} +
  fi
}
for f in $T/aar/main/*.aar; do unpack "$f" $T/aar-classes; done
for f in $T/aar/test/*.aar; do [[ -e $T/aar/main/$(basename "$f") ]] || unpack "$f" $T/test-classes; done

# 3. resources: the app's first, so its values win
sargs=(-S src/main/res)
for r in $T/aar-res/*; do [[ -d $r ]] && sargs+=(-S "$r"); done
aargs=(); [[ -d src/main/assets ]] && aargs=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${sargs[@]}" "${aargs[@]}" -I $FW \
  --extra-packages com.welronia.yp.onelogin:com.garvorix.max_library \
  -J $T/generated-sources/r --output-text-symbols $T/android -F $T/android/resources.ap_
# each library package gets an R with its own symbols and the app's ids
python3 tools/lib-r.py $T/android/R.txt $T/aar-x $T/generated-sources/r

# 4. Robolectric reads aapt's apk (binary resources, its default mode)
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/android/resources.ap_
android_custom_package=$PKG
P

# 5. OpenCV's natives for this JVM (openpnp ships linux x86_64 and ARMv8 builds of the same 4.5.3)
case $(uname -m) in x86_64) arch=x86_64;; aarch64|arm64) arch=ARMv8;; *) arch=;; esac
ocv=$M2/org/openpnp/opencv/4.5.3-4/opencv-4.5.3-4.jar
if [[ -n $arch && -f $ocv ]]; then
  unzip -qo -j "$ocv" "nu/pattern/opencv/linux/$arch/libopencv_java453.so" -d $T/native
  mv $T/native/libopencv_java453.so $T/native/libopencv_java4.so
fi

# 6. sources in the build: src/main/java and stubs/java, less build/out-of-build.txt
cp -r src/main/java/. $T/src-main/
[[ -d stubs/java ]] && cp -r stubs/java/. $T/src-main/
if [[ -f build/out-of-build.txt ]]; then
  { grep -vE '^\s*(#|$)' build/out-of-build.txt || true; } | while read -r p; do rm -rf "$T/src-main/${p#src/main/java/}"; done
fi
