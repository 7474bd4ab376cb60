#!/bin/bash
# Unpacks the AAR libraries' classes into target/classes and makes R for the app and for each library with resources.
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
