#!/bin/bash
# Called by the pom at generate-sources, after maven-dependency-plugin listed every AAR in
# target/aars.txt.  Unpacks them into target/aar/<name>/, puts the AARs' classes.jar (and libs/*.jar) into target/classes,
# links all res/ with Debian's aapt1 into target/app.ap_ and writes R.java for the app
# package and every library package (non-final ids) into target/generated-sources/r.
# The 4th argument lists, colon-separated, packages of the project's own code that import an R of their own.
# Further arguments name Android library *source* modules (their src/main with res/ and
# AndroidManifest.xml, e.g. Capacitor's from node_modules): their res are linked too, and R and
# BuildConfig are generated for their packages (their java/ is added by the pom).
# usage: android-res.sh <basedir> <target dir> <android-all jar> <own R packages> [library src/main dir...]
set -euo pipefail
B=$1; T=$2; AA=$3; OWN=$4; shift 4; LIBS=("$@"); AAR=$T/aar; GEN=$T/generated-sources/r; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need Debian packages: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $GEN $T/classes
stamp=$T/app.ap_
if [ -f $stamp ] && [ -z "$(find $B/pom.xml $B/src/main/res $B/src/main/AndroidManifest.xml $B/tools $(ls -d $B/src/main/assets 2>/dev/null) $T/aars.txt "${LIBS[@]}" $B/node_modules/@capacitor/core/*.js -newer $stamp | head -1)" ]; then exit 0; fi
# 1. unpack the AARs; their classes onto the class path (target/classes is on the compile and test class path)
rm -rf $AAR; mkdir -p $AAR
for f in $(tr ':' ' ' < $T/aars.txt); do unzip -q -o "$f" -d $AAR/$(basename "$f" .aar); done
for d in $AAR/*/; do
  for j in $d/classes.jar $d/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
done
# 2. stand-in for the framework resources that API 30-35 added (aapt1 knows API 29 only)
[ -f $T/fwext/fwext.apk ] || python3 $B/tools/fwext.py "$AA" $T/fwext >/dev/null
# 3. make the AAR res/ (written for aapt2) acceptable to aapt1, then link everything
python3 $B/tools/sanitize-res.py $AAR/*/res
S=(); P=(); LP=()
for d in "${LIBS[@]}"; do S+=(-S $d/res); LP+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); done
P+=("${LP[@]}" ${OWN//:/ })
A=(); [ -d $B/src/main/assets ] && A=(-A $B/src/main/assets)
# the web layer's Capacitor and Cordova scripts, which `npx cap copy` puts beside public/index.html (no Cordova
# plugin here brings JS modules: the plugin list is empty)
W=$T/cap-assets/public; mkdir -p $W; cp $B/node_modules/@capacitor/core/{native-bridge,cordova}.js $W/
printf "cordova.define('cordova/plugin_list', function(require, exports, module) {\n  module.exports = [];\n  module.exports.metadata = {};\n});\n" > $W/cordova_plugins.js
A+=(-A $T/cap-assets)
for d in $AAR/*/; do
  [ -d $d/res ] && S+=(-S $d/res)
  # the AARs' assets are merged into the app's, as Gradle does (the device-name database, pdfbox-android's fonts)
  [ -d $d/assets ] && A+=(-A $d/assets)
  [ -f $d/AndroidManifest.xml ] && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
rm -rf $GEN $T/app.ap_.tmp && mkdir -p $GEN
aapt package -f -m --auto-add-overlay --non-constant-id -M $B/src/main/AndroidManifest.xml \
  -I $T/fwext/fwext.apk -I $FW -S $B/src/main/res "${S[@]}" "${A[@]}" \
  -J $GEN -F $T/app.ap_.tmp 2>&1 | grep -v "^ResourceType W\|^$" || true
[ -f $T/app.ap_.tmp ] || { echo "aapt failed" >&2; exit 1; }
# R for each library package: tiny classes whose nested types extend the app's (the JVM finds
# static fields in superclasses), instead of aapt's --extra-packages full copy per package
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $B/src/main/AndroidManifest.xml | head -1); AR=$GEN/${APP//.//}/R.java
sed -i 's/public static final class /public static class /' $AR
TYPES=$(sed -n 's/^    public static class \([a-z]*\) {/\1/p' $AR)
for p in $(printf '%s\n' "${P[@]}" | sort -u); do
  [ "$p" = "$APP" ] && continue; mkdir -p $GEN/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    for t in $TYPES; do echo "  public static final class $t extends $APP.R.$t {}"; done; echo "}"; } > $GEN/${p//.//}/R.java
done
# 4. BuildConfig for the app and for each library source module (Gradle would generate these)
for p in $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $B/src/main/AndroidManifest.xml | head -1) "${LP[@]}"; do
  mkdir -p $GEN/${p//.//}
  printf 'package %s;\npublic final class BuildConfig {\n  public static final boolean DEBUG = true;\n  public static final String BUILD_TYPE = "debug";\n  public static final int VERSION_CODE = 1;\n  public static final String VERSION_NAME = "1.0";\n}\n' $p > $GEN/${p//.//}/BuildConfig.java
done
mv $T/app.ap_.tmp $T/app.ap_
