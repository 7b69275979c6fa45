#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has
# copied every AAR into target/aar/{main,test}/<group path>/<artifact>/<version>/.
#   1. puts each AAR's classes.jar and libs/*.jar on the class path (unzipped into
#      target/classes for main AARs, target/test-classes for test-only AARs);
#   2. aapt2-compiles each AAR's res/ (dropping what the API 29 framework-res.apk cannot link)
#      and the app's src/main/res, then links them into target/aapt/resources.ap_ and writes
#      R.java for the app package, plus a small R for every AAR package that has an R.txt;
#   3. writes com/android/tools/test_config.properties so Robolectric loads that resource APK.
# Usage: android-aars.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK
#        android-aars.sh --prune-kapt BASEDIR TARGETDIR   (after kapt: checked-in *_Impl.java win)
set -euo pipefail
if [ "${1:-}" = --prune-kapt ]; then
  (cd "$3/main-src" && find . -name '*_Impl.java') | while read -r f; do rm -f "$3/generated-sources/kapt/compile/$f"; done
  find "$3/kapt-src" -mindepth 1 -delete   # target/main-src takes over as the source root
  exit 0
fi
base=$1; target=$2; fw=$3
main_aars=$target/aar/main; test_aars=$target/aar/test
work=$target/aapt; gen=$target/generated-sources/r
maxsdk=29   # the API level of $fw

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work/flat" "$work/res" "$work/assets" "$gen" "$target/classes" "$target/test-classes"

# Each AAR is a zip: unpack it next to itself (x.aar -> x/), then list the unpacked dirs.
for a in $(find "$main_aars" "$test_aars" -name '*.aar' 2>/dev/null); do
  rm -rf "${a%.aar}"; unzip -qo "$a" -d "${a%.aar}"
done
aar_dirs() { [ -d "$1" ] && find "$1" -name AndroidManifest.xml -printf '%h\n' | sort; true; }

# 1. classes
for d in $(aar_dirs "$main_aars"); do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$target/classes"; fi; done
done
for d in $(aar_dirs "$test_aars"); do
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$target/test-classes"; fi; done
done

# The compile set: src/main/java less the files that compile-excludes.txt names (paths below
# src/main/java, one a line; '#' starts a comment).
rm -rf "$target/main-src" "$target/kapt-src"; mkdir -p "$target/main-src" "$target/kapt-src"
excl=$target/compile-excludes
{ sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$base/compile-excludes.txt" 2>/dev/null | grep . | sed 's|^|./|' || true; } > "$excl"
tar -C "$base/src/main/java" -X "$excl" -cf - . | tar -C "$target/main-src" -xf -
# kapt's input: the compile set less checked-in Room output (*_Impl.java). Given both, kapt
# regenerates them and fails on the duplicate; its fresh copies are pruned after it runs.
tar -C "$target/main-src" --exclude='*_Impl.java' -cf - . | tar -C "$target/kapt-src" -xf -

# 2. resources
# <macro> resources (material 1.8+) are newer than this aapt2: expand @macro/x by hand.
expand_macros() {
  grep -rqs '<macro ' "$1" || return 0
  perl -e '
    my $res = shift; my %m; my @files = split /\n/, `find "$res" -name "*.xml"`;
    for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>; close $h;
      while ($t =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}sg) { $m{$1} = $2 } }
    for my $f (@files) { open my $h, "<", $f or die; local $/; my $t = <$h>; close $h; my $o = $t;
      $t =~ s{^[ \t]*<macro\s+name="[^"]+"\s*>.*?</macro>[ \t]*\n}{}mg;
      for (1..5) { last unless $t =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : die "no macro $1\n"}ge }
      if ($t ne $o) { open my $w, ">", $f or die; print $w $t; close $w } }' "$1"
}
app_manifest=$base/src/main/AndroidManifest.xml
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }
app_pkg=$(pkg_of "$app_manifest")
overlays=(); extra=()
n=0
for d in $(aar_dirs "$main_aars"); do
  pkg=$(pkg_of "$d/AndroidManifest.xml")
  # An AAR whose R.txt is non-empty has code that reads its own R class.
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$app_pkg" ]; then extra+=("$pkg"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$work/assets/"; fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  n=$((n+1)); out=$work/res/$n/res; mkdir -p "$out"
  for r in "$d"/res/*/; do
    q=$(basename "$r")
    # Resource dirs for API levels above the linked framework need its newer resources: skip them.
    if [[ $q =~ -v([0-9]+)(-|$) ]] && (( BASH_REMATCH[1] > maxsdk )); then continue; fi
    cp -r "$r" "$out/"
  done
  # android:lStar (API 31) is an attr in core's ColorStateListItem styleable: drop it here and
  # alias the R field to the library's own lStar attr below.
  { grep -rlZ 'android:lStar' "$out" || true; } | xargs -0 -r sed -i '/<attr name="android:lStar"\/>/d'
  expand_macros "$out"
  aapt2 compile --dir "$out" -o "$work/flat/$n.zip"
  overlays+=(-R "$work/flat/$n.zip")
done
if [ -d "$base/src/main/assets" ]; then cp -r "$base/src/main/assets/." "$work/assets/"; fi
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$work/flat/app.zip"
  overlays+=(-R "$work/flat/app.zip")   # last overlay wins: the app overrides its libraries
fi

aapt2 link -o "$work/resources.ap_" -I "$fw" --manifest "$app_manifest" --java "$gen" \
  --auto-add-overlay "${overlays[@]}" -A "$work/assets" \
  --min-sdk-version 21 --target-sdk-version "$maxsdk" --no-version-vectors

# The app's R holds every id. Drop its Javadoc (3/4 of its size), make its inner classes
# extendable, and alias X_android_lStar (read by core on API 31+) to X_lStar.
app_r=$gen/${app_pkg//.//}/R.java
sed -i -E -e '/^ *(\/\*|\*)/d' -e 's/^( *public static) final class /\1 class /' \
  -e 's/^( *public static (final )?int )([A-Za-z0-9_]+)_lStar=([0-9]+);/&\n\1\3_android_lStar=\4;/' "$app_r"
# Each library package gets an R whose inner classes inherit the app's fields: the JVM resolves
# androidx.core.R$attr.x through the superclass, with no 40 copies of a 2 MB file to compile.
kinds=$(sed -n -E 's/^  public static class ([a-z]+) \{/\1/p' "$app_r")
for pkg in $(printf '%s\n' "${extra[@]}" | sort -u); do
  f=$gen/${pkg//.//}/R.java; mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"; echo "public final class R {"
    for k in $kinds; do echo "  public static final class $k extends $app_pkg.R.$k {}"; done
    echo "}"; } > "$f"
done

# 3. Robolectric's build-system hook
cfg=$target/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$app_manifest
android_merged_assets=$work/assets
android_resource_apk=$work/resources.ap_
android_custom_package=$app_pkg
EOF
echo "android-aars.sh: $n AAR res dirs linked; R for $app_pkg and $(printf '%s\n' "${extra[@]}" | sort -u | grep -c .) library packages"
