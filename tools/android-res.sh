#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (cwd = project basedir), after maven-dependency-plugin
# copied every AAR to target/aars/<artifactId>.aar (test-only ones to target/aars-test/).
#  1. puts each AAR's classes.jar (and libs/*.jar) on the class path by extracting it into
#     target/classes (test-only AARs: target/test-classes)
#  2. links the app's res/ with every AAR's res/ using aapt (aapt1) against the API-29 framework,
#     writing R.java for the app + library packages and the resources apk Robolectric loads.
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN" $T/classes $T/test-classes

extract() { # $1 = dir of .aar files (maven-dependency-plugin copy-dependencies), $2 = class output dir
  local a d j
  for a in "$1"/*.aar; do
    d="${a%.aar}/"; rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
  done
  return 0
}
extract $T/aars $T/classes
[ -d $T/aars-test ] && extract $T/aars-test $T/test-classes

# aapt1 does not read three things that aapt2-era AARs contain; rewrite them in the unpacked copies:
#  <id name="x"/>                            -> <item type="id" name="x"/>
#  <attr format="float" name="android:alpha"/> in a styleable -> <attr name="android:alpha"/>
find $T/aars -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
#  "@id/x" used before its "@+id/x" in a layout (aapt2 allows forward references) -> "@+id/x"
find $T/aars -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'

res_args=() pkgs=()
for d in $T/aars/*/; do
  # only libraries that ship resources have an R class of their own to generate
  if [ -s "$d/R.txt" ] || [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    [ -d "$d/res" ] && res_args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" \
  --extra-packages "$extra" -J "$GEN" -F $T/resources.ap_
set +x
# aapt1 writes a full R (every resource, with javadoc) for each of the ~35 packages: ~2 MB each.
# Dropping the comments makes them ~5x smaller and kotlinc/javac faster.
find "$GEN" -name R.java -print0 | xargs -0 perl -0pi -e 's{/\*.*?\*/}{}gs; s/\n\s*\n/\n/g'
# The app keeps its hand-written R classes (ids pinned by res/values/public.xml): drop aapt's copies.
for f in com/caldato/beixing/R.java com/caldato/beixing/res/R.java; do
  [ -f "src/main/java/$f" ] && rm -f "$GEN/$f"
done
echo "android-res: ${#pkgs[@]} library R packages, apk $(stat -c %s $T/resources.ap_) bytes"
