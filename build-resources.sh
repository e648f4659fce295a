#!/bin/bash
# Run by Maven (pom.xml) in target/: unpacks the AARs that copy-dependencies put in aar/main and
# aar/test into classes/ and test-aar-classes/ (not test-classes/, where Surefire loads every class),
# then has aapt build R and resources.apk from the app's res and the res of every AAR.
set -e
mkdir -p classes test-aar-classes generated-sources/r
res=''; packages=''
for aar in aar/*/*.aar; do
  dir=${aar%.aar}; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  out=classes; [[ $aar == aar/test/* ]] && out=test-aar-classes
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -I "$1" -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  --extra-packages "${packages#:}" -J generated-sources/r -F resources.apk
