#!/usr/bin/env bash
# Android build steps that Maven cannot do by itself. exec-maven-plugin runs this in
# generate-sources (cwd = project basedir), after maven-dependency-plugin has copied every AAR
# into target/aar/<scope>/ (copy-dependencies, useSubDirectoryPerScope, prependGroupId).
#
#   1. explode each AAR into target/aar-exploded/<groupId.artifactId-version>/ and rewrite the
#      aapt2-only syntax in its res/ that Debian's aapt (v1) rejects
#   2. unzip its classes.jar (+ libs/*.jar) into target/classes (compile/runtime AARs) or
#      target/test-classes (test-only AARs such as androidx.test:monitor)
#   3. build target/android/framework-ext.apk: the public android:* resources that exist in the
#      android-all jar (SDK 35) but not in Debian's framework-res.apk (API 29), e.g.
#      android:attr/lStar, with their SDK 35 ids, so aapt can resolve them
#   4. aapt: app res + every AAR res -> app R.java, target/android/resources.ap_ (binary
#      resources for Robolectric), R.txt; then one small R class per library package
#   5. target/test-classes/com/android/tools/test_config.properties for Robolectric
#
# Usage: android-build.sh <android-all.jar>
# Needs: aapt and android-framework-res (Debian packages), unzip, javap (JDK), sed, awk, find.
set -euo pipefail

ANDROID_ALL=${1:?usage: android-build.sh <android-all.jar>}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
T=target
AARS=$T/aar
EXPLODED=$T/aar-exploded
OUT=$T/android
GEN=$T/generated-sources/aapt
MANIFEST=src/main/AndroidManifest.xml
RES=src/main/res
ASSETS=src/main/assets

for tool in aapt unzip javap; do
  command -v "$tool" >/dev/null ||
    { echo "android-build: '$tool' not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK_RES" ] ||
  { echo "android-build: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
mkdir -p "$EXPLODED" "$OUT" "$GEN" "$T/classes" "$T/test-classes"

# Rewrite what aapt2 (which built the AARs) accepts but aapt v1 rejects.
for_aapt1() {
  local res=$1 script
  # <id name="x"/>                        -> <item type="id" name="x"/>
  # <attr format="float" name="android:alpha"/> in a declare-styleable -> no format
  #                                          (aapt1: 'Attribute "android:alpha" has already been defined')
  # <dimen name="x">30%</dimen>           -> <item type="dimen" format="fraction">
  find "$res" -path '*/values*/*.xml' -type f -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g'
  # forward reference in a layout (@id/x above android:id="@+id/x"): make it @+id/x
  find "$res" -name '*.xml' -type f ! -path '*/values*/*' -print0 |
    xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
  # <macro name="m">?attr/x</macro> (material 1.6+): inline every @macro/m, then drop the macros
  script=$(cat "$res"/values*/*.xml 2>/dev/null |
    sed -nE 's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s|@macro/\1\\b|\2|g#p' || true)
  if [ -n "$script" ]; then
    printf '%s\n' "$script" 's#<macro name="[^"]*">[^<]*</macro>##g' > "$res/../macros.sed"
    find "$res" -name '*.xml' -type f -print0 | xargs -0 -r sed -i -E -f "$res/../macros.sed"
  fi
}

# ---- 1+2: AARs ----------------------------------------------------------------------------
res_args=()    # -S <dir> for every library with resources
libraries=()   # "<package> <R.txt>" for every library whose code uses its own R class
for scope in compile runtime test; do
  [ -d "$AARS/$scope" ] || continue
  if [ "$scope" = test ]; then classes_out=$T/test-classes; else classes_out=$T/classes; fi
  for aar in "$AARS/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$EXPLODED/$(basename "$aar" .aar)
    if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      if [ -d "$dir/res" ]; then for_aapt1 "$dir/res"; fi
      touch "$dir/.stamp"
    fi
    # -n: never overwrite, so class files already there keep their timestamps
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -n "$jar" -d "$classes_out"; fi
    done
    [ "$scope" = test ] && continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
      if [ -n "$pkg" ]; then libraries+=("$pkg $dir/R.txt"); fi
    fi
  done
done
# a library's module descriptor must not turn target/classes into a named module
rm -rf "$T/classes/module-info.class" "$T/classes/META-INF/versions" \
       "$T/test-classes/module-info.class" "$T/test-classes/META-INF/versions"

# ---- 3: framework extension apk ----------------------------------------------------------
EXT=$OUT/framework-ext
if [ ! -f "$EXT.apk" ] || [ "$ANDROID_ALL" -nt "$EXT.apk" ] || [ "$FRAMEWORK_RES" -nt "$EXT.apk" ] ||
   [ "$0" -nt "$EXT.apk" ]; then
  rm -rf "$EXT"; mkdir -p "$EXT/res/values"
  # "attr lStar" etc. known to API 29 (style names: dots -> underscores, as in android.R)
  aapt dump resources "$FRAMEWORK_RES" 2>/dev/null |
    sed -nE 's/^ *spec resource 0x[0-9a-f]+ android:([a-z]+)\/([^:]+):.*/\1 \2/p' |
    tr '.' '_' | sort -u > "$EXT/old.txt"
  # "attr lStar 16844359" etc. public in SDK 35 (flagged-API fields have no constant: skipped)
  javap -cp "$ANDROID_ALL" -constants \
      'android.R$attr' 'android.R$color' 'android.R$dimen' 'android.R$style' 'android.R$string' \
      'android.R$drawable' 'android.R$id' 'android.R$integer' 'android.R$bool' |
    awk '/^public final class android\.R\$/ { t = $4; sub(/.*\$/, "", t); sub(/[^a-z].*/, "", t) }
         /public static final int .* = / { v = $7; sub(/;/, "", v); print t, $5, v }' > "$EXT/new.txt"
  # Values are placeholders: only the ids matter at compile time; at run time Robolectric uses
  # the real SDK 35 framework resources.
  awk 'BEGIN { print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>" }
       NR == FNR { old[$1 " " $2] = 1; next }
       !(($1 " " $2) in old) {
         t = $1; n = $2; id = sprintf("0x%08x", $3)
         if (t == "style") gsub(/_/, ".", n)
         if (t == "attr") v = "<attr name=\"" n "\"/>"
         else if (t == "color" || t == "drawable") v = "<" t " name=\"" n "\">#00000000</" t ">"
         else if (t == "dimen") v = "<dimen name=\"" n "\">0dp</dimen>"
         else if (t == "style") v = "<style name=\"" n "\"/>"
         else if (t == "string") v = "<string name=\"" n "\">x</string>"
         else if (t == "id") v = "<item type=\"id\" name=\"" n "\"/>"
         else if (t == "integer") v = "<integer name=\"" n "\">0</integer>"
         else if (t == "bool") v = "<bool name=\"" n "\">false</bool>"
         print "  " v "\n  <public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>"
       }
       END { print "</resources>" }' "$EXT/old.txt" "$EXT/new.txt" > "$EXT/res/values/public.xml"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
    > "$EXT/AndroidManifest.xml"
  # -x: package id 0x01, like framework-res itself
  aapt package -f -x -M "$EXT/AndroidManifest.xml" -S "$EXT/res" -F "$EXT.apk.tmp"
  mv "$EXT.apk.tmp" "$EXT.apk"
fi

# ---- 4: aapt ------------------------------------------------------------------------------
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
asset_args=()
if [ -d "$ASSETS" ]; then asset_args=(-A "$ASSETS"); fi
# -S order = priority: app first, then libraries; --auto-add-overlay lets later -S dirs add
# resources. Second -I: aapt merges framework-ext.apk into package 'android' (it warns
# "ResTable_typeSpec entry count inconsistent": expected). No --extra-packages: see below.
aapt_cmd=(aapt package -f -m --auto-add-overlay
  -M "$MANIFEST" -S "$RES" "${res_args[@]}" "${asset_args[@]}"
  -I "$FRAMEWORK_RES" -I "$EXT.apk"
  -J "$OUT/gen" --output-text-symbols "$OUT" -F "$OUT/resources.ap_.tmp")

up_to_date() {   # same command line as last time and no input newer than the apk
  [ -f "$OUT/resources.ap_" ] && [ "${aapt_cmd[*]}" = "$(cat "$OUT/aapt.cmd" 2>/dev/null)" ] &&
    [ -z "$(find "$MANIFEST" "$RES" "${asset_args[@]:1}" "$EXPLODED" "$EXT.apk" "$0" \
              -newer "$OUT/resources.ap_" -print -quit)" ]
}

if ! up_to_date; then
  rm -rf "$OUT/gen" "$OUT/aapt.cmd"; mkdir -p "$OUT/gen"
  "${aapt_cmd[@]}" 2> "$OUT/aapt.log" ||
    { grep -v 'ResourceType W' "$OUT/aapt.log" >&2; exit 1; }
  mv "$OUT/resources.ap_.tmp" "$OUT/resources.ap_"
  # One R class per library package holding only the symbols of that library's R.txt, with
  # the app's final ids (as the Android Gradle plugin does). aapt's --extra-packages would copy
  # the whole app R into every package instead: tens of MB of source for javac with material.
  for lib in "${libraries[@]}"; do
    set -- $lib
    [ "$1" = "$app_pkg" ] && continue
    mkdir -p "$OUT/gen/${1//.//}"
    awk 'NR == FNR { sym[$2 " " $3] = $0; next }                     # app R.txt: final ids
         ($2 " " $3) in sym && !seen[$2 " " $3]++ { print sym[$2 " " $3] }' "$OUT/R.txt" "$2" |
      sort -s -k2,2 |
      awk -v pkg="$1" '
        BEGIN { print "/* generated by tools/android-build.sh */\npackage " pkg ";\n\npublic final class R {" }
        $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
        $1 == "int" { print "    public static final int " $3 " = " $4 ";" }
        $1 == "int[]" { v = $0; sub(/^[^{]*\{/, "", v); sub(/\}.*$/, "", v)
                        print "    public static final int[] " $3 " = {" v "};" }
        END { if (type != "") print "  }"; print "}" }' > "$OUT/gen/${1//.//}/R.java"
  done
  printf '%s' "${aapt_cmd[*]}" > "$OUT/aapt.cmd"
fi
# Copy R.java files only when changed, so that an unchanged build does not make javac
# recompile the module.
(cd "$OUT/gen" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$OUT/gen/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")"; cp "$OUT/gen/$f" "$GEN/$f"
  fi
done

# ---- 5: Robolectric (binary resources, "build system API") --------------------------------
# Robolectric 4.18.1's DefaultManifestFactory reads android_merged_manifest,
# android_resource_apk and android_custom_package from this classpath resource.
base=$(pwd)
props=$T/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props.tmp" <<EOF
android_merged_manifest=$base/$MANIFEST
android_resource_apk=$base/$OUT/resources.ap_
android_custom_package=$app_pkg
EOF
if cmp -s "$props.tmp" "$props"; then rm "$props.tmp"; else mv "$props.tmp" "$props"; fi
