#!/usr/bin/env bash
# Maven's generate-sources step: unpacks the AARs that Maven copied to target/aar, puts their classes
# on the class path (target/classes), and links the libraries' and the app's resources with aapt2
# into the R classes (target/generated-sources/r) and target/res.apk, which Robolectric loads.
set -euo pipefail
T=target; A=$T/aar; X=$A/x; Z=$A/flat
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $X $Z $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
exec 9>$T/.res.lock; flock 9   # one run at a time
stamp=$A/.linked
newest=$(find src/main/res src/main/AndroidManifest.xml src/main/assets $A -maxdepth 99 -newer $stamp -print -quit 2>/dev/null || echo all)
[[ -f $stamp && -z $newest && -f $T/res.apk ]] && exit 0
libs=() pkgs=()
for aar in $A/*.aar; do
  n=$(basename "$aar" .aar); d=$X/$n
  if [[ ! -d $d || $aar -nt $d ]]; then
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d $T/classes -x 'META-INF/*' 2>/dev/null
    for j in "$d"/libs/*.jar; do [[ -f $j ]] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' 2>/dev/null; done
    rm -f $Z/$n.zip
    if [[ -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then aapt2 compile --dir "$d/res" -o $Z/$n.zip; fi
  fi
  [[ -f $Z/$n.zip ]] && libs+=(-R $Z/$n.zip)
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ -n $p ]] && pkgs+=("$p")
done
aapt2 compile --dir src/main/res -o $A/app.zip.new && mv -f $A/app.zip.new $A/app.zip
assets=(); [[ -d src/main/assets ]] && assets=(-A src/main/assets)
extra=$(printf '%s\n' "${pkgs[@]}" com.zalnero com.example.myapplication | sort -u | paste -sd:)
# Linked into a fresh folder, then only changed R files are copied over, so that a compile running
# meanwhile does not find them missing.
rm -rf $A/r && mkdir -p $A/r
aapt2 link -I $FRAMEWORK --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" -R $A/app.zip \
  "${assets[@]}" --java $A/r --extra-packages "$extra" -o $A/res.apk
(cd $A/r && find . -name R.java) | while read -r f; do
  cmp -s "$A/r/$f" "$T/generated-sources/r/$f" || { mkdir -p "$(dirname "$T/generated-sources/r/$f")"; cp "$A/r/$f" "$T/generated-sources/r/$f"; }
done
mv -f $A/res.apk $T/res.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.apk
android_custom_package=com.driver.hire_me
PROPS
touch $stamp
